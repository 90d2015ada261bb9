/*
 * Exports the model discovery service's zip file as JSON objects, one per zip entry in zip order.
 * A final summary object follows, giving the connection service's name, its cloud ID and the cloud
 * IDs collected from networkInfo.json entries. initialize() opens the zip and resets the collected
 * state, and cleanup() closes it. started() links the discovery service's completion topic to
 * execute, so each finished discovery starts an export. Both model predicates accept everything,
 * so the zip contents alone decide what is sent.
 */
package com.tridium.cloudLink.model;

import com.tridium.clUtils.BModelDiscoveryService;
import com.tridium.clUtils.DiscoveryUtils;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Relation;

/**
 * BModelDiscoveryExportPolicy exports the entries of the model discovery service's model file, followed by
 * an object describing the connection service and the discovered networks.
 */
@NiagaraType
public class BModelDiscoveryExportPolicy
  extends BModelExportPolicy
{
//region Type

  @Override
  public Type getType() 
  { 
    return TYPE; 
  }
  
  public static final Type TYPE = Sys.loadType(BModelDiscoveryExportPolicy.class);

  //endregion Type

  //region Frozen objects and relations

  @Override
  public void started()
    throws Exception
  {
    super.started();
    try
    {

      // If the service is absent no link is made; any failure is only logged, with the stack trace
      // only at FINE.
      Sys.findService(BModelDiscoveryService.TYPE).ifPresent(biService ->
        linkTo("modelExportLink", (BComponent)biService,
          BModelDiscoveryService.modelDiscoveryComplete,
          BAbstractDescriptor.execute));
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, String.format("Cannot link model discovery completion to model export execution: %s", ex),
        log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  @Override
  public Predicate<BComponent> getComponentTypeIncludedInModel()
  {
    return (c) -> true;

  }

  @Override
  public Predicate<Relation> getRelationTypeIncludeInModel()
  {
    return (r) -> true;
  }

  //endregion Frozen objects and relations


  //region IRichIterator methods

  @Override
  protected void initialize() {
    try {
      modelDiscoveryService = (BModelDiscoveryService)Sys.findService(BModelDiscoveryService.TYPE).orElseThrow(() ->
        new IllegalStateException("No Model Discovery Service found in station"));
      BOrd fileOrd = modelDiscoveryService.getModelFile();
      // The first parsed ord element is used as a file path. The file must sit in a local file
      // store, and any failure here is rethrown as a LocalizableRuntimeException.
      BIFile modelFile = BFileSystem.INSTANCE.makeFile((FilePath)fileOrd.parse()[0]);
      zipFile = new ZipFile(((BLocalFileStore)modelFile.getStore()).getLocalFile());
      // Reset on each run so the summary lists only this run's networks and is returned once
      // again.
      networkIds = new ArrayList<>();
      returnedService = false;
      modelResults = zipFile.entries();
    }
    catch (Exception e)
    {
      throw new LocalizableRuntimeException("clUtils", "modelDiscovery.exportPolicy.initializeError",
        new Object[]{e.toString()}, e);
    }
  }

  @Override
  protected void cleanup() {

    try {
      if (zipFile != null) zipFile.close();
    }
    catch (Exception e)
    {
      throw new LocalizableRuntimeException("clUtils", "modelDiscovery.exportPolicy.cleanupError",
        new Object[]{e.toString()}, e);
    }
  }

  @Override
  public boolean hasNext() {

    // Null before a successful initialize(), so nothing is iterated.
    if (modelResults == null) return false;
    if (modelResults.hasMoreElements()) return true;
    // Once entries are exhausted there is exactly one more element: the service summary.
    return !returnedService;

  }

  @Override
  public Object next()
  {
    // Returns null instead of throwing when not initialized or when already done.
    if (modelResults == null) return null;

    try
    {
      if (modelResults.hasMoreElements())
      {
        ZipEntry ze = modelResults.nextElement();
        InputStream is = zipFile.getInputStream(ze);
        JSONObject o = DiscoveryUtils.readJSONObject(is);
        if (ze.getName().endsWith("networkInfo.json"))
        {
          // IDs are gathered while entries are read; the summary comes last, so it lists every
          // network in the file. An entry without cloudId adds null.
          networkIds.add(o.optString("cloudId", null));
        }
        return o;
      }
      else
      {
        if (returnedService) return null; // done

        JSONObject o = new JSONObject();
        // add service information

        BCloudConnectionService svc = (BCloudConnectionService)getPolicyContainer().getChannel().getConnectionService()
          .orElse(null);

        // Without a connection service the name is the literal text "null" and cloudId is left
        // out.
        o.put("name", svc != null ? svc.getDisplayName(null) : "null");
        if(svc != null)
          o.put("cloudId", CloudLinkTagUtil.getOrAddCloudId(svc, CloudLinkConstants.CLOUD_ID_FUNCTION));
        // add networks array
        JSONArray networks = new JSONArray();
        networkIds.forEach(s -> networks.put(s));
        o.put("networks", networks);
        returnedService = true;
        return o;
      }
    }
    catch (Exception e)
    {
      // Any read or JSON error is wrapped in a LocalizableRuntimeException.
      throw new LocalizableRuntimeException("modelDiscovery", "modelDiscovery.exportPolicy.nextError",
        new Object[]{e.toString()}, e);
    }
  }
  //endregion IRichIterator methods

//region Fields

  private static final Logger log = Logger.getLogger("cloudLink.channel.model.exportPolicy");
  private BModelDiscoveryService modelDiscoveryService;
  private ZipFile zipFile;
  /**
   * Zip entries still to be returned; null means not initialized.
   */
  private Enumeration<? extends ZipEntry> modelResults;
  private List<String> networkIds;
  /**
   * True once the summary object has been returned, which ends the iteration.
   */
  private boolean returnedService;

//endregion Fields


  
}
