package com.tridium.clUtils.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base of the helpers that give the external reference of a history import. On first use every
 * concrete subclass known to the registry registers, in registerSelf, a lookup under the class
 * names of the history imports it handles; getReference finds it by the import's class name.
 */
@NiagaraType
public abstract class BHistoryImportHelper
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryImportHelper.class);

  /**
   * Shared by all helper subclasses.
   */
  protected static final Logger log = Logger.getLogger("cloudLink.historyImportHelper");

  /**
   * @return the external reference of the history import, empty if no helper handles its class.
   */
  public static Optional<String> getReference(BHistoryImport historyImport)
  {
    Function<BHistoryImport, Optional<String>> helper = getHelpers().get(historyImport.getClass().getName());
    return helper == null ? Optional.empty() : helper.apply(historyImport);
  }

  public abstract Optional<String> getReferenceInfo(BHistoryImport historyImport);

  protected abstract void registerSelf();

  /**
   * Only valid from registerSelf. A second registration for the same class name replaces the first.
   */
  protected static void registerHelper(String className, Function<BHistoryImport, Optional<String>> helper)
  {
    helperMap.put(className, helper);
  }

  private static synchronized Map<String, Function<BHistoryImport, Optional<String>>> getHelpers()
  {
    if (helperMap == null)
    {
      helperMap = new HashMap<>();
      for (TypeInfo helperInfo : Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo()))
      {
        // A failing helper is logged and skipped; the others still register.
        try
        {
          ((BHistoryImportHelper)helperInfo.getInstance().as(BHistoryImportHelper.class)).registerSelf();
        }
        catch (Exception e)
        {
          log.log(Level.INFO, "Cannot add a history import helper implementation", log.isLoggable(Level.FINE) ? e : null);
        }
      }
    }
    return helperMap;
  }

  /**
   * Keyed by the fully qualified history import class name; built on the first lookup.
   */
  private static Map<String, Function<BHistoryImport, Optional<String>>> helperMap;
}
