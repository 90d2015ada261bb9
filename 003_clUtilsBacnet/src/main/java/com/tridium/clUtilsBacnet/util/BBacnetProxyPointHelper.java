/*
 * Supplies an encoded BACnet device-object-property reference for BACnet proxy extensions.
 * getReferenceInfo builds the reference from the extension's object id, the ordinal of its
 * property id, its array index and its parent device's object id. It returns empty for extensions
 * of other kinds, or when the property id or the device is missing. registerSelf registers
 * getReferenceInfo under the class name of each concrete BBacnetProxyExt type found in the
 * registry.
 */
package com.tridium.clUtilsBacnet.util;

import com.tridium.clUtils.util.BProxyPointHelper;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.bacnet.datatypes.BBacnetDeviceObjectPropertyReference;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Helper class for assisting in retrieving external reference information of BBacnetProxyExt
 */
@NiagaraType
@NiagaraSingleton
public class BBacnetProxyPointHelper
  extends BProxyPointHelper
{
  public static final BBacnetProxyPointHelper INSTANCE = new BBacnetProxyPointHelper();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BBacnetProxyPointHelper.class);

  @Override
  public Optional<String> getReferenceInfo(BProxyExt proxyExt)
  {
    if (!(proxyExt instanceof BBacnetProxyExt))
    {
      return Optional.empty();
    }

    try
    {
      BBacnetProxyExt bacnetProxyExt = (BBacnetProxyExt) proxyExt;
      // Both values are needed for the constructor arguments below; missing either one gives an
      // empty result, not an exception.
      if (bacnetProxyExt.getPropertyId() == null || bacnetProxyExt.device() == null)
      {
        return Optional.empty();
      }
      else
      {
        // The arguments go in this order: object id, property ordinal, array index, then the
        // device object id.
        BBacnetDeviceObjectPropertyReference reference = new BBacnetDeviceObjectPropertyReference(
          bacnetProxyExt.getObjectId(),
          bacnetProxyExt.getPropertyId().getOrdinal(),
          bacnetProxyExt.getPropertyArrayIndex(),
          bacnetProxyExt.device().getObjectId()
        );
        return Optional.of(reference.encodeToString());
      }
    }
    catch (IOException | NotRunningException | IllegalStateException ex)
    {
      // Any of the caught exceptions is logged at INFO, with the stack trace only under FINE, and
      // turned into an empty result.
      log.log(Level.INFO, "unable to obtain bacnet device object property reference", 
        log.isLoggable(Level.FINE) ? ex : null);
      return Optional.empty();
    }
  }

  @Override
  protected void registerSelf()
  {
    // Only the concrete types known to the registry at this call are registered.
    TypeInfo[] proxyExtInfos = Sys.getRegistry().getConcreteTypes(BBacnetProxyExt.TYPE.getTypeInfo());
    for (TypeInfo proxyExtInfo : proxyExtInfos)
    {
      BProxyPointHelper.registerHelper(proxyExtInfo.getTypeClassName(), this::getReferenceInfo);
    }
  }
}
