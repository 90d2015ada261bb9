// Stand-in for the host framework (javax.baja.registry): every type of the installation. Built
// by scanning the classes beside the host's own, reading @NiagaraType for agents and file
// extensions.
package javax.baja.registry;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.baja.agent.AgentList;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BConverter;

public final class Registry
{
  public static final Registry INSTANCE = new Registry();

  private Registry() {}

  private synchronized void load()
  {
    if (loaded) return;
    loaded = true;
    names = classNames();
    for (String name : names)
    {
      try
      {
        Class<?> c = Class.forName(name, false, Registry.class.getClassLoader());
        if (!BObject.class.isAssignableFrom(c) && !BInterface.class.isAssignableFrom(c)) continue;
        Type t = Sys.typeOf(c);
        if (t == null) continue;
        TypeInfo ti = getTypeInfo(t);
        bySpec.put(t.toString(), ti);
        NiagaraType nt = c.getAnnotation(NiagaraType.class);
        if (nt == null) continue;
        for (AgentOn on : nt.agent())
        {
          for (String spec : on.types()) agents.computeIfAbsent(spec, k -> new ArrayList<>()).add(ti);
        }
        for (var ext : nt.ext()) byExt.put(ext.name(), ti);
      }
      catch (Throwable e)
      {
        log.log(Level.FINE, "Registry skipped " + name, e);
      }
    }
  }

  private static List<String> classNames()
  {
    List<String> out = new ArrayList<>();
    try
    {
      File root = new File(Sys.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      if (root.isDirectory())
      {
        Path base = root.toPath();
        try (Stream<Path> s = Files.walk(base))
        {
          s.map(p -> base.relativize(p).toString().replace(File.separatorChar, '/'))
            .filter(n -> n.endsWith(".class") && !n.contains("$"))
            .forEach(n -> out.add(n.substring(0, n.length() - 6).replace('/', '.')));
        }
      }
      else
      {
        try (JarFile jar = new JarFile(root))
        {
          for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); )
          {
            String n = e.nextElement().getName();
            if (n.endsWith(".class") && !n.contains("$")) out.add(n.substring(0, n.length() - 6).replace('/', '.'));
          }
        }
      }
    }
    catch (IOException | URISyntaxException e)
    {
      log.log(Level.SEVERE, "Cannot scan types", e);
    }
    return out;
  }

  public synchronized TypeInfo getTypeInfo(Type t)
  {
    return infos.computeIfAbsent(t, TypeInfo::new);
  }

  public TypeInfo getType(javax.baja.util.BTypeSpec spec) { return getTypeInfo(getType(spec.toString())); }

  public Type getType(String spec)
  {
    load();
    TypeInfo ti = bySpec.get(spec);
    if (ti == null) ti = find(spec);
    if (ti == null) throw new TypeNotFoundException(spec);
    return ti.getType();
  }

  /** A type asked for while the scan has not reached it yet (from a class being initialised by the scan). */
  private TypeInfo find(String spec)
  {
    String name = spec.substring(spec.indexOf(':') + 1);
    for (String n : names)
    {
      if (!n.endsWith(".B" + name) && !n.endsWith("." + name)) continue;
      try
      {
        Type t = Sys.typeOf(Class.forName(n, false, Registry.class.getClassLoader()));
        if (t != null && t.toString().equals(spec)) return getTypeInfo(t);
      }
      catch (Throwable e)
      {
        log.log(Level.FINE, "Registry skipped " + n, e);
      }
    }
    return null;
  }

  public boolean hasType(String spec)
  {
    load();
    return bySpec.containsKey(spec);
  }

  /** Every concrete type that is the given type or a subtype of it. */
  public TypeInfo[] getConcreteTypes(TypeInfo base)
  {
    load();
    return bySpec.values().stream()
      .filter(ti -> !ti.isAbstract() && !ti.isInterface() && ti.is(base))
      .toArray(TypeInfo[]::new);
  }

  /** The agents registered on a type or one of its super types. */
  public AgentList getAgents(TypeInfo target)
  {
    load();
    List<TypeInfo> out = new ArrayList<>();
    for (Type t = target.getType(); t != null; t = t.getSuperType())
    {
      out.addAll(agents.getOrDefault(t.toString(), List.of()));
    }
    return new AgentList(out);
  }

  public boolean isAgent(TypeInfo agent, TypeInfo target)
  {
    return Arrays.asList(getAgents(target).list()).stream().anyMatch(a -> a.getAgentType().equals(agent));
  }

  /** Converters that turn a value of one type into another. */
  public TypeInfo[] getAdapters(TypeInfo from, TypeInfo to)
  {
    return Arrays.stream(getConcreteTypes(getTypeInfo(BConverter.TYPE)))
      .filter(ti -> ((BConverter)ti.getInstance()).canConvert(from.getType(), to.getType()))
      .toArray(TypeInfo[]::new);
  }

  /** The file type registered for a file extension, or null. */
  public TypeInfo getFileTypeForExtension(String ext)
  {
    load();
    return byExt.get(ext);
  }

  private static final Logger log = Logger.getLogger("sys.registry");
  private boolean loaded;
  private List<String> names = List.of();
  private final Map<Type, TypeInfo> infos = new HashMap<>();
  private final Map<String, TypeInfo> bySpec = new LinkedHashMap<>();
  private final Map<String, List<TypeInfo>> agents = new HashMap<>();
  private final Map<String, TypeInfo> byExt = new HashMap<>();
}
