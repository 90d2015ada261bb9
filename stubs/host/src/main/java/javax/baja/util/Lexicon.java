// Stand-in for the host framework (javax.baja.util): a module's localized texts. The texts come
// from "<module>.lexicon" on the class path when there is one; a missing key returns itself,
// followed by its arguments.
package javax.baja.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Lexicon
{
  public static Lexicon make(String module)
  {
    return cache.computeIfAbsent(module, Lexicon::new);
  }

  public static Lexicon make(Class<?> cls) { return make(cls.getSimpleName()); }

  private Lexicon(String module)
  {
    this.module = module;
    try (InputStream in = Lexicon.class.getClassLoader().getResourceAsStream(module + ".lexicon"))
    {
      if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      // no texts
    }
  }

  public String getModuleName() { return module; }

  public String get(String key) { return props.getProperty(key, key); }

  public String get(String key, String def) { return props.getProperty(key, def); }

  public String getText(String key) { return props.getProperty(key, key); }

  public String getText(String key, Object... args)
  {
    String t = getText(key);
    if (args == null || args.length == 0) return t;
    if (!props.containsKey(key)) return key + " " + Arrays.toString(args);
    try
    {
      return MessageFormat.format(t, args);
    }
    catch (IllegalArgumentException e)
    {
      return t;
    }
  }

  private static final Map<String, Lexicon> cache = new ConcurrentHashMap<>();
  private final String module;
  private final Properties props = new Properties();
}
