/*
 * Supplies device data for Niagara stations. registerSelf registers this helper under the class
 * name of every concrete type derived from the station type. getDeviceData takes the base class's
 * map for a station and adds a nested map of station details under the properties key, reading
 * most values from station getters and two from named slots.
 */
package com.tridium.clUtilsNiagara.util;

import static com.tridium.clUtilsNiagara.util.NiagaraDeviceConstants.*;

import com.tridium.clUtils.device.BDeviceInfoHelper;
import com.tridium.nd.BNiagaraStation;

import java.util.HashMap;
import java.util.Map;

import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType(agent = @AgentOn(types = { "niagaraDriver:NiagaraStation" }))
public class BNiagaraDeviceInfoHelper
    extends BDeviceInfoHelper
{

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BNiagaraDeviceInfoHelper.class);

  @Override
  protected void registerSelf()
  {
    // Concrete subtypes are included so each specialised station class resolves to this same
    // helper by its class name.
    TypeInfo[] deviceInfos = Sys.getRegistry().getConcreteTypes(BNiagaraStation.TYPE.getTypeInfo());
    for(TypeInfo deviceInfo : deviceInfos) 
    {
      registerHelper(deviceInfo.getTypeClassName(), this);
    }
  }

  @Override
  public Map<String, Object> getDeviceData(BDevice station)
  {
    Map<String, Object> valueMap = super.getDeviceData(station);
    // The cast throws ClassCastException for a device that is not a station.
    BNiagaraStation niagaraStation = (BNiagaraStation)station;

    Map<String, Object> properties = new HashMap<>();

    properties.put(DESCRIPTION, getDescription(niagaraStation));
    // the class's own TYPE field shadows the statically imported key
    properties.put(NiagaraDeviceConstants.TYPE, niagaraStation.getType().getTypeInfo().toString());
    properties.put(PROTOCOL, PROTOCOL_VALUE);
    properties.put(MANUFACTURER, MANUFACTURER_VALUE);
    // Host model is written under both the model and host-model keys, and its version under both
    // firmware-version and host-model-version.
    properties.put(MODEL, niagaraStation.getHostModel());
    properties.put(FIRMWARE_VERSION, niagaraStation.getHostModelVersion());
    properties.put(SOFTWARE_VERSION, niagaraStation.getVersion());
    properties.put(TECHNICAL_ADDRESS, niagaraStation.getSlotPath());
    properties.put(HOST_MODEL, niagaraStation.getHostModel());
    properties.put(HOST_MODEL_VERSION, niagaraStation.getHostModelVersion());
    properties.put(REMOTE_HOST, getRemoteHost(niagaraStation));
    properties.put(LOCATION, getLocation(niagaraStation));

    valueMap.put(PROPERTIES, properties);

    return valueMap;
  }

  private static String getRemoteHost(BNiagaraStation niagaraStation)
  {
    // A station whose address is BOrd.NULL yields the literal string "null" instead of a resolved
    // hostname.
    return niagaraStation.getAddress() != BOrd.NULL ? niagaraStation.getRemoteHost().getHostname() : "null";
  }

  private static String getLocation(BNiagaraStation niagaraStation)
  {
    BValue location = niagaraStation.get(LOCATION);
    // A missing location slot puts null in the map, whereas a missing description below gives an
    // empty string.
    return location != null ? location.toString() : null;
  }

  private static String getDescription(BNiagaraStation niagaraStation)
  {
    BValue description = niagaraStation.get(DESCRIPTION);
    return description != null ? description.toString() : "";
  }
}
