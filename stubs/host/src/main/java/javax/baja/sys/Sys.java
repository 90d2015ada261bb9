// Stand-in for the host framework (javax.baja.sys): the station's global services - types, the
// registry, services by type, the running station, the licence manager, host id and version.
package javax.baja.sys;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.license.LicenseManager;
import javax.baja.registry.Registry;

public final class Sys
{
  private Sys() {}

  // region Types

  /** Called at the end of each type's static initializer. */
  public static Type loadType(Class<?> cls)
  {
    Type t = types.get(cls);
    if (t != null) return t;
    synchronized (types)
    {
      t = types.get(cls);
      if (t != null) return t;
      Type sup = null;
      for (Class<?> c = cls.getSuperclass(); c != null && sup == null; c = c.getSuperclass())
      {
        sup = typeOf(c);
      }
      t = new Type(cls, sup);
      types.put(cls, t);
      t.slots();
      return t;
    }
  }

  /** The type of a class, loading the class if needed; null when it is no host type. */
  public static Type typeOf(Class<?> cls)
  {
    Type t = types.get(cls);
    if (t != null) return t;
    if (!BObject.class.isAssignableFrom(cls) && !BInterface.class.isAssignableFrom(cls)) return null;
    try
    {
      Class.forName(cls.getName(), true, cls.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
    t = types.get(cls);
    return t != null ? t : loadType(cls);
  }

  /** Resolves a type spec "module:TypeName". */
  public static Type getType(String spec)
  {
    return getRegistry().getType(spec);
  }

  public static Registry getRegistry() { return Registry.INSTANCE; }

  /** Module names by package prefix; other packages take their last name. */
  static String moduleOf(Class<?> cls)
  {
    String pkg = cls.getPackage() == null ? "" : cls.getPackage().getName();
    for (Map.Entry<String, String> e : MODULES.entrySet())
    {
      if (pkg.equals(e.getKey()) || pkg.startsWith(e.getKey() + ".")) return e.getValue();
    }
    return pkg.substring(pkg.lastIndexOf('.') + 1);
  }

  private static final Map<String, String> MODULES = new LinkedHashMap<>();
  static
  {
    MODULES.put("com.tridium.cloudLink.ncs", "cloudLinkNcs");
    MODULES.put("com.tridium.cloudLink.forge", "cloudLinkForge");
    MODULES.put("com.tridium.cloudLink.azure", "cloudLinkAzure");
    MODULES.put("com.tridium.cloudLink", "cloudLink");
    MODULES.put("com.tridium.niagararemoteclient", "cloudLink");
    MODULES.put("com.tridium.clUtilsBacnet", "clUtilsBacnet");
    MODULES.put("com.tridium.clUtilsNiagara", "clUtilsNiagara");
    MODULES.put("com.tridium.clUtils", "clUtils");
    MODULES.put("com.tridium.azureUtils", "azureUtils");
    MODULES.put("com.tridium.nd", "niagaraDriver");
    MODULES.put("com.tridium.bacnet", "bacnet");
    MODULES.put("com.tridium.tagdictionary", "tagdictionary");
    MODULES.put("com.tridium.fox", "fox");
    MODULES.put("com.tridium.program", "program");
    MODULES.put("javax.baja.bacnet", "bacnet");
    MODULES.put("javax.baja.driver", "driver");
    MODULES.put("javax.baja.control", "control");
    MODULES.put("javax.baja.alarm", "alarm");
    MODULES.put("javax.baja.history", "history");
    MODULES.put("javax.baja.web", "web");
    MODULES.put("javax.baja.tagdictionary", "tagdictionary");
    MODULES.put("javax.baja.event", "event");
    MODULES.put("javax.baja.backup", "backup");
    MODULES.put("javax.baja", "baja");
    MODULES.put("com.tridium", "baja");
  }

  private static final Map<Class<?>, Type> types = new ConcurrentHashMap<>();

  // endregion

  // region Station

  public static BStation getStation() { return station; }
  public static boolean isStation() { return station != null; }
  public static boolean isStationStarted() { return stationStarted; }

  /** The station's home folder (file:^). */
  public static File getStationHome()
  {
    return stationHome != null ? stationHome : new File(System.getProperty("user.dir"));
  }

  /**
   * Starts a station as the host does: mounts the tree, runs the licence check of each service,
   * serviceStarted, started and descendantsStarted, then stationStarted.
   */
  public static void startStation(BStation s, File home)
  {
    station = s;
    stationHome = home;
    home.mkdirs();
    s.mount(null, null, s);
    s.startTree();
    stationStarted = true;
    for (BComponent c : s.descendants(BComponent.class))
    {
      c.fwStationStarted();
    }
  }

  public static void stopStation()
  {
    if (station != null) station.stopTree();
    stationStarted = false;
    station = null;
  }

  // endregion

  // region Services

  public static BComponent getService(Type type)
  {
    BComponent c = findService(type).orElse(null);
    if (c == null) throw new ServiceNotFoundException(String.valueOf(type));
    return c;
  }

  public static Optional<BComponent> findService(Type type)
  {
    BComponent[] all = getServices(type);
    return all.length == 0 ? Optional.empty() : Optional.of(all[0]);
  }

  /** The station's components of a type, those under the service container first. */
  public static BComponent[] getServices(Type type)
  {
    List<BComponent> out = new ArrayList<>();
    if (station == null || type == null) return new BComponent[0];
    Deque<BComponent> queue = new ArrayDeque<>();
    queue.add(station);
    while (!queue.isEmpty())
    {
      BComponent c = queue.poll();
      if (c.getType().is(type)) out.add(c);
      for (BComponent k : c.getChildComponents())
      {
        if (k instanceof javax.baja.util.BServiceContainer) queue.addFirst(k); else queue.add(k);
      }
    }
    return out.toArray(new BComponent[0]);
  }

  // endregion

  // region Host

  public static LicenseManager getLicenseManager() { return LicenseManager.INSTANCE; }

  public static String getHostId()
  {
    return System.getProperty("station.hostId", "Linux-x64-standin");
  }

  public static String getBajaVersion() { return "1.0.0"; }

  // endregion

  static volatile BStation station;
  static volatile File stationHome;
  static volatile boolean stationStarted;
}
