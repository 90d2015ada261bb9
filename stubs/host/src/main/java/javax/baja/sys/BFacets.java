// Stand-in for the host framework (javax.baja.sys): an immutable, ordered map of named values
// that describe a slot (min, max, units, ...).
package javax.baja.sys;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BFacets
  extends BSimple
  implements Context
{
  public static final String MIN = "min";
  public static final String MAX = "max";
  public static final String UNITS = "units";
  public static final String PRECISION = "precision";
  public static final String RANGE = "range";
  public static final String TRUE_TEXT = "trueText";
  public static final String FALSE_TEXT = "falseText";
  public static final String SECURITY = "security";
  public static final String MULTI_LINE = "multiLine";
  public static final String TARGET_TYPE = "targetType";
  public static final String FIELD_EDITOR = "fieldEditor";

  public static final BFacets NULL = new BFacets(new LinkedHashMap<>());
  public static final BFacets DEFAULT = NULL;

  public static BFacets make(String key, BObject value)
  {
    Map<String, BObject> m = new LinkedHashMap<>();
    m.put(key, value);
    return new BFacets(m);
  }

  public static BFacets make(String key, int value) { return make(key, BInteger.make(value)); }
  public static BFacets make(String key, long value) { return make(key, BLong.make(value)); }
  public static BFacets make(String key, double value) { return make(key, BDouble.make(value)); }
  public static BFacets make(String key, String value) { return make(key, BString.make(value)); }
  public static BFacets make(String key, boolean value) { return make(key, BBoolean.make(value)); }

  public static BFacets make(String k1, BObject v1, String k2, BObject v2)
  {
    return make(make(k1, v1), make(k2, v2));
  }

  public static BFacets make(String[] keys, BObject[] values)
  {
    Map<String, BObject> m = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) m.put(keys[i], values[i]);
    return new BFacets(m);
  }

  /** Decodes what encodeToString writes: "key=module:Type:value|..."; null is no facets. */
  public static BFacets make(String encoded)
    throws IOException
  {
    Map<String, BObject> m = new LinkedHashMap<>();
    if (encoded == null || encoded.isEmpty()) return NULL;
    for (String part : encoded.split("\\|"))
    {
      int eq = part.indexOf('=');
      int c1 = part.indexOf(':', eq + 1);
      int c2 = c1 < 0 ? -1 : part.indexOf(':', c1 + 1);
      if (eq <= 0 || c2 < 0) throw new IOException("Invalid facets: " + encoded);
      try
      {
        BObject def = Sys.getType(part.substring(eq + 1, c2)).getInstance();
        m.put(part.substring(0, eq), def instanceof BSimple ? ((BSimple)def).decodeFromString(part.substring(c2 + 1)) : def);
      }
      catch (RuntimeException e)
      {
        throw new IOException("Invalid facets: " + encoded, e);
      }
    }
    return new BFacets(m);
  }

  public static BFacets make(Map<String, ? extends BObject> map)
  {
    return new BFacets(new LinkedHashMap<>(map));
  }

  /** The two merged; b's values win. */
  public static BFacets make(BFacets a, BFacets b)
  {
    Map<String, BObject> m = new LinkedHashMap<>();
    if (a != null) m.putAll(a.map);
    if (b != null) m.putAll(b.map);
    return new BFacets(m);
  }

  public static BFacets make(BFacets a, String key, BObject value)
  {
    return make(a, make(key, value));
  }

  public static BFacets makeRemove(BFacets a, String key)
  {
    Map<String, BObject> m = new LinkedHashMap<>(a.map);
    m.remove(key);
    return new BFacets(m);
  }

  private BFacets(Map<String, BObject> map) { this.map = map; }

  public BObject get(String key) { return map.get(key); }

  public BObject get(String key, BObject def)
  {
    BObject v = map.get(key);
    return v == null ? def : v;
  }

  public String gets(String key, String def)
  {
    BObject v = map.get(key);
    return v == null ? def : v.toString();
  }

  public int geti(String key, int def)
  {
    BObject v = map.get(key);
    return v instanceof BNumber ? ((BNumber)v).getInt() : def;
  }

  public boolean getb(String key, boolean def)
  {
    BObject v = map.get(key);
    return v instanceof BBoolean ? ((BBoolean)v).getBoolean() : def;
  }

  public String[] list() { return map.keySet().toArray(new String[0]); }
  public int size() { return map.size(); }
  public boolean isNull() { return map.isEmpty(); }
  public Map<String, BObject> toMap() { return new LinkedHashMap<>(map); }

  @Override
  public BFacets getFacets() { return this; }

  @Override
  public BObject getFacet(String name) { return map.get(name); }

  @Override
  public BObject decodeFromString(String s) throws IOException { return make(s); }

  @Override
  public String encodeToString()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet())
    {
      if (sb.length() > 0) sb.append('|');
      // Each value is prefixed with its full type spec, unlike the host framework's encoding,
      // which uses short type codes such as d: or s:.
      sb.append(e.getKey()).append('=').append(e.getValue().getType()).append(':');
      try
      {
        sb.append(e.getValue() instanceof BSimple ? ((BSimple)e.getValue()).encodeToString() : e.getValue().toString());
      }
      catch (IOException ex)
      {
        sb.append(e.getValue());
      }
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) { return o instanceof BFacets && ((BFacets)o).map.equals(map); }

  @Override
  public int hashCode() { return map.hashCode(); }

  @Override
  public String toString() { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacets.class);

  private final Map<String, BObject> map;
}
