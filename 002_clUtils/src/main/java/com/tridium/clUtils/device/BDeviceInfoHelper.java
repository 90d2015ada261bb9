/*
 * Returns a map of data describing a driver device, delegating to a helper chosen by the device's
 * exact runtime class name. On the first getData call every concrete subtype of this class in the
 * registry is instantiated and asked to registerSelf, which is expected to add it to the shared
 * map through registerHelper. Devices whose class has no registered helper get a default map
 * holding only the device name and the format version.
 */
package com.tridium.clUtils.device;

import com.tridium.clUtils.ModelDiscoveryConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.BIAgent;
import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType(agent = @AgentOn(types = "driver:Device" ))
public abstract class BDeviceInfoHelper extends BObject implements IDeviceInfoHelper, BIAgent {

  protected static final Logger log = Logger.getLogger("cloudLink.deviceInfoFetcher");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceInfoHelper.class);

  /**
   * Keyed by fully qualified class name; stays null until the first getData call fills it.
   */
  private static Map<String,IDeviceInfoHelper> helperMap;

  ////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public static Map<String, Object> getData(BDevice device) {
    if(helperMap==null) registerHelpers();

    // Lookup uses the exact class name, so a subclass of a registered device class gets the
    // default data.
    if(!helperMap.containsKey(device.getClass().getName())) return getDefaultDeviceData(device);
    else return helperMap.get(device.getClass().getName()).getDeviceData(device);
  }

  ////////////////////////////////////////////////////////////////
// Protected Methods
////////////////////////////////////////////////////////////////

  protected abstract void registerSelf();

  /**
   * Only valid once registerHelpers has created helperMap; a second helper for the same class name
   * replaces the first.
   */
  protected static void registerHelper(String className, IDeviceInfoHelper device) {
    helperMap.put(className,device);
  }

  private static void registerHelpers() {
    try {
      TypeInfo[] helperInfos = Sys.getRegistry().getConcreteTypes(BDeviceInfoHelper.TYPE.getTypeInfo());
      helperMap = new HashMap<>();

      for(TypeInfo helperInfo : helperInfos) {
        BDeviceInfoHelper helper = (BDeviceInfoHelper)helperInfo.getInstance().as(BDeviceInfoHelper.class);
        helper.registerSelf();
      }
    } catch (Exception e) {
      log.log(Level.INFO,"Cannot add a device fetcher helper implementation",(log.isLoggable(Level.FINE)?e:null));
    }
  }

  ////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////

  private static Map<String, Object> getDefaultDeviceData(BDevice device) {
    Map<String, Object> valueMap = new HashMap<>();

    valueMap.put(ModelDiscoveryConstants.NAME, device.getName());
    valueMap.put(ModelDiscoveryConstants.VERSION, ModelDiscoveryConstants.VERSION_VALUE);

    return valueMap;
  }

  @Override
  public Map<String, Object> getDeviceData(BDevice device) { return getDefaultDeviceData(device); }
}
