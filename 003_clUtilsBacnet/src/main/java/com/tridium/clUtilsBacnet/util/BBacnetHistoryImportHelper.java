/*
 * Supplies an encoded BACnet device-object-property reference for BACnet history imports.
 * registerSelf looks up getDeviceObjectProp on BAbstractBacnetHistory through reflection and makes
 * it accessible inside a privileged action. It then registers getReferenceInfo with the base
 * helper for every concrete BAbstractBacnetHistory type in the registry. getReferenceInfo calls
 * that stored Method on each history, so it relies on registerSelf having set the Method first.
 */
package com.tridium.clUtilsBacnet.util;

import com.tridium.bacnet.history.BAbstractBacnetHistory;
import com.tridium.clUtils.util.BHistoryImportHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.bacnet.datatypes.BBacnetDeviceObjectPropertyReference;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Helper class for assisting in retrieving external reference information of BAbstractBacnetHistory
 * implementations
 */
@NiagaraType
@NiagaraSingleton
public class BBacnetHistoryImportHelper
  extends BHistoryImportHelper
{
  public static final BBacnetHistoryImportHelper INSTANCE = new BBacnetHistoryImportHelper();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BBacnetHistoryImportHelper.class);

  /**
   * Set once by registerSelf and shared by all calls to getReferenceInfo.
   */
  private static Method getDeviceObjectProp;

  @Override
  public Optional<String> getReferenceInfo(BHistoryImport historyImport)
  {
    if (!(historyImport instanceof BAbstractBacnetHistory))
    {
      return Optional.empty();
    }

    try
    {
      BBacnetDeviceObjectPropertyReference reference = (BBacnetDeviceObjectPropertyReference) getDeviceObjectProp.invoke(historyImport);
      if (reference == null)
      {
        return Optional.empty();
      }
      else if (!reference.isDeviceIdUsed()) // set device id from parent if not using the included one
      {
        BAbstractBacnetHistory bacnetHistoryImport = (BAbstractBacnetHistory) historyImport;
        if (bacnetHistoryImport.device() == null) // no parent device
        {
          return Optional.empty();
        }
        reference.setDeviceId(bacnetHistoryImport.device().getObjectId());
      }

      // encodeToString can throw IOException, which the catch below handles.
      return Optional.of(reference.encodeToString());
    }
    catch (IllegalAccessException | InvocationTargetException | IOException ex)
    {
      // Logs at INFO and attaches the stack trace only when FINE logging is on. The caller gets an
      // empty result instead of an exception.
      log.log(Level.INFO, "unable to obtain bacnet device object property reference", 
        log.isLoggable(Level.FINE) ? ex : null);
      return Optional.empty();
    }
  }

  @Override
  protected void registerSelf()
  {
    try
    {
      // getDeclaredMethod finds the method whatever its access. setAccessible, run under
      // doPrivileged, lets invoke succeed even if the method is not public.
      getDeviceObjectProp = BAbstractBacnetHistory.class.getDeclaredMethod("getDeviceObjectProp");
      AccessController.doPrivileged((PrivilegedExceptionAction<?>) () -> {
        getDeviceObjectProp.setAccessible(true);
        return getDeviceObjectProp;
      });

      // Only the concrete types in the registry at this point are registered, each under its class
      // name.
      TypeInfo[] importInfos = Sys.getRegistry().getConcreteTypes(BAbstractBacnetHistory.TYPE.getTypeInfo());
      for (TypeInfo importInfo : importInfos)
      {
        BHistoryImportHelper.registerHelper(importInfo.getTypeClassName(), this::getReferenceInfo);
      }
    }
    catch (NoSuchMethodException | PrivilegedActionException ex)
    {
      // After NoSuchMethodException nothing is registered. After PrivilegedActionException the
      // Method is stored but the registration loop never runs.
      log.log(Level.INFO, "unable to initialize BBacnetHistoryImportHelper", 
        log.isLoggable(Level.FINE) ? ex : null);
    }
  }

}
