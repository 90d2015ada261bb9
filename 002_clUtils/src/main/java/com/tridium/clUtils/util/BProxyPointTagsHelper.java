package com.tridium.clUtils.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.point.BProxyExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base of the helpers that load the tags of the remote point behind a proxy extension. On first
 * use every concrete subclass known to the registry registers, in registerSelf, a task under the
 * class names of the proxy extensions it handles; fetchRemoteTags runs it by the extension's class
 * name.
 */
@NiagaraType
public abstract class BProxyPointTagsHelper
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyPointTagsHelper.class);

  private static final Logger log = Logger.getLogger("cloudLink.proxyPointTagsHelper");

  /**
   * Runs the remote tags task of the helper registered for the proxy extension's class; the driver
   * keeps the fetched tags on the proxy point. Nothing happens if no helper handles the class.
   */
  public static void fetchRemoteTags(BProxyExt proxyExt, Context cx)
  {
    BiFunction<BProxyExt, Context, Map<String, String>> task = getHelpers().get(proxyExt.getClass().getName());
    if (task != null) task.apply(proxyExt, cx);
  }

  protected abstract void registerSelf();

  /**
   * Only valid from registerSelf. A second registration for the same class name replaces the first.
   */
  protected static void registerHelper(String className, BiFunction<BProxyExt, Context, Map<String, String>> task)
  {
    helperMap.put(className, task);
  }

  private static synchronized Map<String, BiFunction<BProxyExt, Context, Map<String, String>>> getHelpers()
  {
    if (helperMap == null)
    {
      helperMap = new HashMap<>();
      for (TypeInfo helperInfo : Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo()))
      {
        // A failing helper is logged and skipped; the others still register.
        try
        {
          ((BProxyPointTagsHelper)helperInfo.getInstance().as(BProxyPointTagsHelper.class)).registerSelf();
        }
        catch (Exception e)
        {
          log.log(Level.INFO, "Cannot add a proxy point tags helper implementation", log.isLoggable(Level.FINE) ? e : null);
        }
      }
    }
    return helperMap;
  }

  /**
   * Keyed by the fully qualified proxy extension class name; built on the first lookup.
   */
  private static Map<String, BiFunction<BProxyExt, Context, Map<String, String>>> helperMap;
}
