/*
 * Discovers a BACnet device's points and writes their details into a zip stream, and builds
 * control points from discovery information. Discovery for a whole network is refused: it logs a
 * message and returns false. For one device, discoverPoints runs the device's point discovery job
 * and folds each point's discovered properties into its facets. It fills the shared facetsMap as
 * it builds the point map, and both maps go to writePointInfo before releaseMaps runs.
 * createImport picks the control point class from the start of the object identifier and attaches
 * a BACnet proxy extension for that object.
 */
package com.tridium.clUtilsBacnet;

import com.tridium.bacnet.job.BBacnetDiscoverPointsJob;
import com.tridium.bacnet.job.BDiscoveryPoint;
import com.tridium.bacnet.job.BDiscoveryPointTable;
import com.tridium.clUtils.BModelDiscoverer;
import com.tridium.clUtils.DiscoveryUtils;
import com.tridium.json.JSONObject;
import com.tridium.util.EscUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJob;
import javax.baja.job.JobLog;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.Lexicon;

/**
 *  BBacnetModelDiscoverer is a class for discovering BACnet device and its points.
 */
@NiagaraType(agent = @AgentOn(types = { "bacnet:BacnetDevice", "bacnet:BacnetNetwork" }))
public class BBacnetModelDiscoverer extends BModelDiscoverer
{
  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetModelDiscoverer.class);

  public BBacnetModelDiscoverer()
  {
    historyToCloudIdMap = new HashMap<>();
  }

  // Has no @Override and writes nothing to out; the false return reports that network-level
  // discovery was not done.
  public boolean discoverModelInfo(ZipOutputStream out, BDeviceNetwork network, BJob job) throws Exception
  {
    job.log().message(lex.getText("modelDiscovererBacnet.network.discoverModelInfo.notSupported"));
    return false;
  }

  @Override
  public boolean discoverModelInfo(ZipOutputStream out, BDevice remoteDevice, BJob job) throws Exception 
  {
    JobLog log = job.log();
    BBacnetDevice device = (BBacnetDevice) remoteDevice;

    log.message(lex.getText(lexDeviceStartKey, new Object[] {getDeviceName(device)}));

    String basePath = DiscoveryUtils.getDevicePathFromNetwork(device);
    // discoverPoints also fills facetsMap, so it must run before writePointInfo, which reads both
    // maps.
    pointsMap = discoverPoints(device, log);

    writePointInfo(pointsMap, facetsMap, basePath, out, log, lex, lexWriteErrorKey);

    // Runs only after writePointInfo has used pointsMap and facetsMap.
    releaseMaps();
    return true;
  }

  // Blocks until the discovery job finishes, then asks the job for each point's properties one
  // point at a time. If no job is submitted it returns an empty map and adds nothing to facetsMap.
  protected Map<String, Entity> discoverPoints(BDevice remoteDevice, JobLog log)
  {
    Map<String, Entity> entityMap = new HashMap<>();
    BBacnetDevice device = (BBacnetDevice) remoteDevice;

    BOrd jobOrd = device.getPoints().doSubmitPointDiscoveryJob(null);
    if (jobOrd == null)
    {
      return Collections.emptyMap();
    }

    // The ord is resolved against the running station, and the cast requires the job to be a
    // BBacnetDiscoverPointsJob.
    BBacnetDiscoverPointsJob job = (BBacnetDiscoverPointsJob) jobOrd.get(Sys.getStation());
    DiscoveryUtils.waitForJob(job, log, getDeviceName(device) + ".points");

    BDiscoveryPoint[] discPts = (BDiscoveryPoint[]) job.getChildren(BDiscoveryPoint.class);
    log.message(lex.getText("modelDiscovererBacnet.device.foundPoints", new Object[] {discPts.length, getDeviceName(device)}));

    for (BDiscoveryPoint point : discPts)
    {
      // Keys are the platform separator plus the escaped object name, so two points with the same
      // object name share a key and the later one replaces the earlier in both maps.
      String key = File.separator + EscUtil.slot.escape(point.getObjectName());
      BDiscoveryPointTable discPtProps = job.doDiscover(point);
      BDiscoveryPoint[] props = (BDiscoveryPoint[]) discPtProps.getChildren(BDiscoveryPoint.class);
      for (BDiscoveryPoint propPt : props)
      {
        // Each property becomes a facet keyed by its property identifier, with the value's string
        // form, and is merged into the point's current facets. The finished facets are then stored
        // under the point's key.
        BFacets newFacet = BFacets.make(propPt.getPropertyIdentifier(), propPt.getValue().toString());
        point.setFacets(BFacets.make(point.getFacets(), newFacet));
      }
      facetsMap.put(key, point.getFacets());
      entityMap.put(key, point);
    }
    return entityMap;
  }

  /**
   * Creates the discovered point under the points of the device the device information names: a
   * control point with a BACnet proxy extension for the object, numeric for an analog object,
   * boolean for a binary one and enum for a multi-state one.
   */
  @Override
  public boolean createImport(JSONObject discInfo, JSONObject deviceJson, BJob job)
  {
    BBacnetDevice device = findDevice(BBacnetDevice.class, deviceJson);
    // The checks are case-sensitive prefix tests. Any identifier that does not begin with
    // "analog", "binary" or "multiState" throws IllegalArgumentException before anything is added.
    String objectId = getAttr(discInfo, "objectIdentifier");
    BControlPoint point;
    if (objectId.startsWith("analog"))
      point = new BNumericPoint();
    else if (objectId.startsWith("binary"))
      point = new BBooleanPoint();
    else if (objectId.startsWith("multiState"))
      point = new BEnumPoint();
    else
      throw new IllegalArgumentException("Not a point object: " + objectId);

    BBacnetProxyExt proxyExt = new BBacnetProxyExt();
    // The same identifier string is decoded into the proxy extension's object id.
    proxyExt.setObjectId((BBacnetObjectIdentifier)BBacnetObjectIdentifier.DEFAULT.decodeFromString(objectId));
    point.setProxyExt(proxyExt);
    point.setFacets(getUnitsFacets(discInfo));
    // The new point's name comes from the "name" field of the "create" object in the discovery
    // information.
    return addImport(device.getPoints(), discInfo.getJSONObject("create").getString("name"), point, job);
  }

  protected static String getDeviceName(BDevice device)
  {
    // An unmounted device has no usable slot name, so a fixed label is used in log messages and in
    // the job name passed to waitForJob.
    return device.isMounted() ? device.getName() : "BacnetDevice";
  }

  @Override
  public String getPointCreationName(String slotpath, Entity entity) {
    return slotpath.substring(slotpath.lastIndexOf('/') + 1);
  }

  protected static final Lexicon lex = Lexicon.make("clUtilsBacnet");  
  private static final String lexWriteErrorKey = "modelDiscovererBacnet.device.writePoint.error";
  private static final String lexDeviceStartKey = "modelDiscovererBacnet.device.start";
    
  // BACnet property identifiers of interest on points
  private static final Set<Integer> discoveryProperties = new HashSet<>();
  static {
    Collections.addAll(discoveryProperties, new Integer[]{
      117,
      4,
      46,
      110,
      69,
      65,
      106,
      31
    });
  };

  // BACnet property identifiers of interest on devices
  private static final Set<Integer> deviceDiscoveryProps = new HashSet<>();
  static {
    Collections.addAll(deviceDiscoveryProps, new Integer[]{
      58,
      28,
      77,
      44,
      12,
      70
    });
  };
}
