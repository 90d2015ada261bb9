package com.tridium.clUtils;

import com.tridium.clUtils.idm.HistoryInfo;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;
import com.tridium.util.CompUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.agent.BIAgent;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJob;
import javax.baja.job.JobLog;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMarker;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

/**
 * Agent on device networks and devices that writes discovered model information
 * (networks, devices, points and histories) as JSON entries to a zip file.
 * Drivers override the discovery methods to provide their own discovery logic.
 */
@SuppressWarnings({"JavadocReference", "ReturnOfCollectionOrArrayField"})
@NiagaraType(agent = @AgentOn(types = {"driver:DeviceNetwork", "driver:Device"}))
public class BModelDiscoverer extends BComponent implements BIAgent {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    // The same Type object is returned for every instance; TYPE is loaded once when the class is
    // initialized.
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BModelDiscoverer.class);

  /**
   * Builds the discovery JSON for a point: its cloudId, a "create" sub-object holding the slotpath
   * and name, and an "attrs" array holding the entity tags followed by the point facets.
   * Marker tags are written by name only, other tags and the facets also get a "value".
   *
   * @param ptslotPath slot path of the point
   * @param entity the point entity whose tags are written
   * @param pointSlotFacets facets of the point, may be null
   * @return JSONObject
   */
  public JSONObject makeDiscoveryPoint(String ptslotPath, Entity entity, BFacets pointSlotFacets)
  {
    JSONObject ptTags = new JSONObject();
    ptTags.put("point", true);
    // Reuses the cloudId of the point's history only if makeDiscoveryHistory already ran for that
    // history. Points written before their histories get a fresh id instead.
    ptTags.put("cloudId", makeCloudId(entity));
    // create sub-object is used to provide any attributes related to the creation of this object (slotpath, name)
    ptTags.put("create", new JSONObject().put("slotpath", ptslotPath).put("name", getPointCreationName(ptslotPath, entity)));
    // attrs is an array for list entries
    JSONArray attrs = new JSONArray();
    // tag attributes
    for (Tag tag : entity.tags())
    {
      // Markers carry no useful value, so only their name is written.
      if (tag.getValue().equals(BMarker.MARKER))
      {
        attrs.put(new JSONObject().put("name", tag.getId().toString()));
      }
      else
      {
        // Objects.toString writes the text "null" for a null tag value.
        attrs.put(new JSONObject().put("name", tag.getId().toString()).put("value", Objects.toString(tag.getValue())));
      }
    }
    // point facets
    String[] fKeys = pointSlotFacets == null ? null : pointSlotFacets.list();
    // A null facets argument gives no facet entries, so attrs then holds only the tags.
    if (fKeys != null)
    {
      for (String k : fKeys)
      {
        attrs.put(new JSONObject().put("name", k).put("value", pointSlotFacets.get(k)));
      }
    }
    ptTags.put("attrs", attrs);
    return ptTags;
  }

  /**
   * Writes one zip entry per point, logging each point that fails.
   */
  public void writePointInfo(Map<String, Entity> pointsMap, Map<String, BFacets> facetsMap, String basePath, ZipOutputStream out, JobLog log, Lexicon lexicon, String errorLexiconKey)
  {
    // Each map key is used both as the point's slot path and as its zip entry name.
    for (Map.Entry<String, Entity> mapEntry : pointsMap.entrySet())
    {
      // Failures are caught per point, so one bad point is logged and the remaining points are
      // still written.
      try
      {
        // facetsMap may have no entry for this path; makeDiscoveryPoint accepts the resulting
        // null.
        JSONObject obj = makeDiscoveryPoint(mapEntry.getKey(), mapEntry.getValue(), facetsMap.get(mapEntry.getKey()));
        DiscoveryUtils.writeZipEntry(basePath, mapEntry.getKey(), obj, out);
      }
      catch (Exception e)
      {
        logger.info("Exception writing model discovery result for point:"+mapEntry.getKey()+": "+e);
        // Here the exception text is passed as a second log argument, not as a lexicon parameter.
        log.message(lexicon.getText(errorLexiconKey, mapEntry.getKey()), e.toString());
      }
    }
  }

  private static final Lexicon lex = Lexicon.make("clUtils");
  // Constants used as Zip entry names
  /**
   * Name of the zip entry file that contains the network name, display name, cloudId and the
   * cloudIds of the devices in the network.
   */
  public static final String NETWORK_INFO = "networkInfo.json";
  /**
   * Name of the zip entry file that contains the device name, display name, cloudId and the
   * points and histories arrays.
   */
  public static final String DEVICE_INFO = "deviceInfo.json";

  /**
   * Discovers the model of a network and writes it to the zip file.
   * Override this method to add discovery logic for a new network type.
   * This implementation only logs that it is not implemented.
   *
   * @param out zip stream to write model discovery results to
   * @param network The network for which the model will be discovered
   * @param job    job to use for writing discovery status messages
   * @return false, as nothing was discovered
   */
  public boolean discoverModelInfo(ZipOutputStream out, BDeviceNetwork network, BJob job) throws Exception
  {
    // not implemented here, so only log a message
    job.log().message(lex.getText("modelDiscoverer.network.discoverModelInfo.notImplemented", network.getType(), network.getName()));
    return false;
  }

  /**
   * Create an entry for a network in the discovery zip file.
   */
  public void addNetworkEntry(ZipOutputStream out, BDeviceNetwork network, BDevice[] devices)
    throws IOException
  {
    // Entry name is the network name, the zip path separator, then networkInfo.json. This matches
    // the network prefix that getDevicePathFromNetwork gives device entries.
    out.putNextEntry(new ZipEntry(network.getName()+ModelDiscoveryConstants.ZIP_PATH_SEPARATOR+NETWORK_INFO));
    // The writer is flushed but never closed, because closing it would close the shared
    // ZipOutputStream.
    OutputStreamWriter osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    JSONWriter writer = QuickJSONWriter.make(osw);
    // getOrAddCloudId can add an nc:cloudId tag to the network as a side effect. It throws
    // CloudIdException if it cannot.
    writer.object().key("networkName").value(network.getName()).key("n:displayName").value(network.getDisplayName(null)).key("cloudId").value(DiscoveryTagUtils.getOrAddCloudId(network));
    // The proxy creation job finds the network's discoverer from this type spec.
    writer.key("n:type").value(network.getType().toString());
    writer.key("devices").array();
    // Devices without a cloudId are tagged here, so a device's id in this list matches the one its
    // deviceInfo entry reads later.
    for (BDevice dev: devices)
      writer.value(DiscoveryTagUtils.getOrAddCloudId(dev));
    writer.endArray();
    writer.endObject();
    osw.flush();
    out.closeEntry();
  }

  /**
   * Discovers the model of a device and writes it to the zip file.
   * Override this method to add discovery logic for a new network type.
   * This implementation only logs that it is not implemented.
   *
   * @param out zip stream to write model discovery results to
   * @param device discover the model for this device
   * @param job job to use for writing discovery status messages
   * @return false, as nothing was discovered
   */
  public boolean discoverModelInfo(ZipOutputStream out, BDevice device, BJob job) throws Exception
  {
    // not implemented here, so only log a message
    job.log().message(lex.getText("modelDiscoverer.device.discoverModelInfo.notImplemented", device.getType(), device.getName()));
    return false;
  }

  /**
   * Create an entry for a device in the zip file.
   */
  public void addDeviceEntry(ZipOutputStream out, BDevice device)
    throws IOException
  {
    // The path is relative to the network, so device entries sit under the network's folder in the
    // zip.
    out.putNextEntry(new ZipEntry(DiscoveryUtils.getDevicePathFromNetwork(device)+ModelDiscoveryConstants.ZIP_PATH_SEPARATOR+DEVICE_INFO));
    OutputStreamWriter osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    JSONWriter writer = QuickJSONWriter.make(osw);
    writer.object().key("deviceName").value(device.getName()).key("n:displayName").value(device.getDisplayName(null)).key("cloudId").value(DiscoveryTagUtils.getOrAddCloudId(device));
      // The points and histories arrays are always written empty by this method.
      writer.key("points").array();
      writer.endArray();
      writer.key("histories").array();
      writer.endArray();
    writer.endObject();
    // The flush must come before closeEntry, or buffered characters would be lost from this entry.
    osw.flush();
    out.closeEntry();
  }

  // this method returns the history name if one is set, otherwise it generates a new name
  // from the history id, with slashes replaced by underscores
  public static String getHistoryCreationName(HistoryInfo info)
  {
    String historyName = info.historyName;
    // Both null and empty names fall back to a name built from the history id.
    if (historyName == null || historyName.isEmpty())
    {
      // Drops the first character and turns slashes into underscores, e.g. "/station/temp" becomes
      // "station_temp". An empty hId throws here.
      historyName = FWD_SLASH_MATCHER.matcher(info.hId.substring(1)).replaceAll(Matcher.quoteReplacement("_"));
    }
    return historyName;
  }

  // LITERAL makes "/" match only itself, not regex syntax.
  public static final Pattern FWD_SLASH_MATCHER = Pattern.compile("/", Pattern.LITERAL);
  protected static final Logger logger = Logger.getLogger("cloudLink.modelDiscovery");
  public String getPointCreationName(String slotPath, Entity point) {
    Optional<BIDataValue> nameTag = point.tags().get(ModelDiscoveryConstants.ID_DISPLAY_NAME);
    // A display name tag wins over the path. Without a '/', lastIndexOf gives -1, so the whole
    // path is used; "/Drivers/Net/Pt" gives "Pt".
    if (nameTag.isPresent())
      return nameTag.get().toString();
    else
      // fall back to the last slot path name
      return slotPath.substring(slotPath.lastIndexOf('/')+1);
  }

  /**
   * Drops the query with the given scheme from the ord and returns the body of the remaining query.
   * @param ord full file ord
   * @param schemeToRemove scheme to remove.
   * @return body of the second OrdQuery if the first has the given scheme, otherwise the body of the first;
   *         the full ord string if no scheme is given
   */
  public static String removePrefixOrd(BOrd ord, String schemeToRemove)
  {
    // Parsing happens before the scheme check, so an unparsable ord throws even when no scheme is
    // given.
    OrdQuery[] oqs = ord.parse();
    if (schemeToRemove == null || schemeToRemove.isEmpty())
    {
      return ord.toString();
    }
    // When the first query matches, the ord must have a second query, or oqs[1] throws.
    if (schemeToRemove.equals(oqs[0].getScheme()))
      return oqs[1].getBody();
    else
      return oqs[0].getBody();
  }

  /**
   * Create an identifier for a point. If the point tags contain a history reference,
   * the cloudId previously assigned to that history is reused, otherwise a new one is made.
   * @param pointEntity the point entity, may be null
   * @return a cloudId string
   */
  public String makeCloudId(Entity pointEntity)
  {
    String result = null;
    // A null entity, or one without a history tag, always gets a new id.
    if (pointEntity != null && pointEntity.tags().contains(ModelDiscoveryConstants.ID_HISTORY))
    {
      Optional<BIDataValue> hid = pointEntity.tags().get(ModelDiscoveryConstants.ID_HISTORY);
      if (hid != null && hid.isPresent())
      {
        String historyId = hid.get().toString();
        // Filled by makeDiscoveryHistory; the map is null after releaseMaps, so this must not run
        // after that.
        result = historyToCloudIdMap.get(historyId);
      }
    }
    if (result == null)
    {
      // Each call makes a new UUID, so two calls for the same unmapped entity return different
      // ids.
      result = DiscoveryUtils.makeCloudId();
    }
    return result;
  }

  /**
   * Clears the discovery maps and releases them.
   */
  public void releaseMaps()
  {
    // pointsMap has no initializer, so it must be assigned before this is called.
    pointsMap.clear();
    facetsMap.clear();
    historiesMap.clear();
    historyToCloudIdMap.clear();
    // Nulling the fields lets the maps be collected while the agent stays alive. They must be
    // reassigned before the next discovery.
    pointsMap = null;
    facetsMap = null;
    historiesMap = null;
    historyToCloudIdMap = null;
  }

  /**
   * Convert the history info to the json format of a discovered history.
   * @param info history to describe
   * @return JSONObject
   */
  protected JSONObject makeDiscoveryHistory(HistoryInfo info)
  {
    String cloudId = null;
    JSONObject histTags = new JSONObject();
    histTags.put("history", true);
    // A new id is made on every call. Calling again for the same hId replaces the mapping, and
    // points looked up later see only the newest id.
    cloudId = DiscoveryUtils.makeCloudId();
    histTags.put("cloudId",cloudId);
    // for reverse lookup in makeCloudId
    historyToCloudIdMap.put(info.hId, cloudId);
    // create sub-object is used to provide any attributes related to the creation of this object (history id, name)
    histTags.put("create", new JSONObject().put("historyId", info.hId).put("name", getHistoryCreationName(info)));
    // add pointRef for history
    histTags.put("pointRef", info.source);
    // attrs is an array for list entries
    JSONArray attrs = new JSONArray();
    // history tags
    attrs.put(new JSONObject().put("name", "sourceHandle").put("value", info.sourceHandle));
    // The source is written both as pointRef above and as an attribute.
    attrs.put(new JSONObject().put("name", "source").put("value", info.source));
    attrs.put(new JSONObject().put("name", "recordType").put("value", info.recordType));
    // recordType must be non-null; it is read by the contains checks below.
    attrs.put(new JSONObject().put("name", "systemTags").put("value", info.systemTags));
    // these are general filter tags
    // marked as Digital, Analog, Multistate tags based on record type
    if (info.recordType.contains("Boolean"))
      attrs.put(new JSONObject().put("name", "digital"));
    // The checks are independent substring tests, so a record type matching several words gets
    // several filter tags.
    if (info.recordType.contains("Numeric"))
      attrs.put(new JSONObject().put("name", "analog"));
    if (info.recordType.contains("Enum"))
      attrs.put(new JSONObject().put("name", "multistate"));
    // history value facets
    String[] fKeys = info.valueFacets == null ? null : info.valueFacets.list();
    // A null valueFacets adds no facet attributes.
    if (fKeys != null)
    {
      for (String k : fKeys)
      {
        attrs.put(new JSONObject().put("name", k).put("value", info.valueFacets.get(k)));
      }
    }
    histTags.put("attrs", attrs);
    return histTags;
  }
  
  /**
   * Maps history ids to the cloudIds assigned to them in makeDiscoveryHistory.
   */
  protected Map<String, String> historyToCloudIdMap = new HashMap<>();

  // No initializer here, unlike the other maps; see releaseMaps.
  protected Map<String, Entity> pointsMap;

  protected Map<String, BFacets> facetsMap = new HashMap<>();
  protected Map<String, HistoryInfo> historiesMap = new HashMap<>();

  /**
   * Writes one zip entry per history, logging each history that fails.
   */
  protected void writeHistoryInfo(Map<String, HistoryInfo> historiesMap, String pointsOrdBodyString, ZipOutputStream out, JobLog log, Lexicon lexicon, String errorLexiconKey)
  {
    // iterate through the histories to write
    for (Map.Entry<String, HistoryInfo> mapEntry : historiesMap.entrySet())
    {
      // Failures are caught per history, so the other histories are still written.
      try
      {
        // create the history json tags object
        JSONObject obj = makeDiscoveryHistory(mapEntry.getValue());
        // open new entry
        DiscoveryUtils.writeZipEntry(pointsOrdBodyString, mapEntry.getKey(), obj, out);
      }
      catch (Exception e)
      {
        logger.info("Exception writing model discovery result for history:"+mapEntry.getKey() +": "+e);
        // Here the exception text is a lexicon parameter, unlike in writePointInfo.
        log.message(lexicon.getText(errorLexiconKey, mapEntry.getKey(), e.toString()));
      }
    }
  }

  /**
   * Creates the imported items from the discovery information.
   * Override this method to add import creation logic for a new implementation.
   * This implementation only logs that it is not implemented.
   *
   * @param discInfo discovery information
   * @param deviceJson device information
   * @param jobLog job to use for writing status messages
   * @return false, as nothing was created
   */
  public boolean createImport(JSONObject discInfo, JSONObject deviceJson, BJob jobLog)
  {
    // Subclasses override this; the base only logs and reports that nothing was created.
    jobLog.log().message(lex.getText("modelDiscoverer.createImport.notImplemented"));
    return false;
  }

  /**
   * The station's device of the given type that the device information names: the one with its
   * cloudId, else the one with its device name.
   *
   * @throws IllegalArgumentException if the station has no such device
   */
  protected static <T extends BDevice> T findDevice(Class<T> type, JSONObject deviceJson)
  {
    T named = null;
    for (T device : CompUtil.getDescendants(Sys.getStation(), type))
    {
      if (DiscoveryTagUtils.getCloudIdString(device).orElse("").equals(deviceJson.optString("cloudId")))
        return device;
      if (device.getName().equals(deviceJson.optString("deviceName")))
        named = device;
    }
    if (named == null)
      throw new IllegalArgumentException("No device " + deviceJson.optString("deviceName"));
    return named;
  }

  /**
   * The value of the named entry of the discovery information's "attrs", or null.
   */
  protected static String getAttr(JSONObject discInfo, String name)
  {
    JSONArray attrs = discInfo.getJSONArray("attrs");
    for (int i = 0; i < attrs.length(); i++)
    {
      if (name.equals(attrs.getJSONObject(i).getString("name")))
        return attrs.getJSONObject(i).optString("value", null);
    }
    return null;
  }

  /**
   * The units facet of the discovery information's "units" attribute, or no facets.
   */
  protected static BFacets getUnitsFacets(JSONObject discInfo)
  {
    String units = getAttr(discInfo, BFacets.UNITS);
    return units == null ? BFacets.NULL : BFacets.make(BFacets.UNITS, BUnit.getUnit(units));
  }

  /**
   * Adds the created item to the parent under the name, unless the name is already present there.
   * Either is logged in the job.
   *
   * @return true if the item was added
   */
  protected static boolean addImport(BComponent parent, String name, BComponent item, BJob job)
  {
    if (parent.get(name) != null)
    {
      job.log().message(lex.getText("modelDiscoverer.createImport.exists", name, parent.getSlotPath()));
      return false;
    }
    parent.add(name, item);
    job.log().message(lex.getText("modelDiscoverer.createImport.created", name, parent.getSlotPath()));
    return true;
  }
}
