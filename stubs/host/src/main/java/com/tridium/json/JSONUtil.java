// Stand-in for the host framework (com.tridium.json): JSON helpers and the wrapper/org.json conversions.
package com.tridium.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class JSONUtil
{
  private JSONUtil() {}

  /** The value of a key as a string, whatever its JSON type; JSONException when it is missing. */
  public static String getString(JSONObject o, String key)
  {
    Object v = o.get(key);
    return v instanceof String ? (String)v : v.toString();
  }

  /** The keys of an object in sorted order. */
  public static Iterator<String> sortedKeys(JSONObject o)
  {
    List<String> keys = new ArrayList<>(o.o.keySet());
    keys.sort(null);
    return keys.iterator();
  }

  // region conversions (used by the wrappers of this package)

  /** Runs an org.json call and turns its org.json.JSONException into this package's. */
  static <T> T call(Supplier<T> s)
  {
    try
    {
      return s.get();
    }
    catch (org.json.JSONException e)
    {
      throw new JSONException(e.getMessage(), e);
    }
  }

  /** An org.json value as seen by callers: objects and arrays become the wrappers. */
  static Object wrap(Object v)
  {
    if (v instanceof org.json.JSONObject) return new JSONObject(v);
    if (v instanceof org.json.JSONArray) return new JSONArray(v);
    return v;
  }

  /** A caller's value as org.json holds it: wrappers, maps and collections become org.json's. */
  static Object unwrap(Object v)
  {
    if (v instanceof JSONObject) return ((JSONObject)v).o;
    if (v instanceof JSONArray) return ((JSONArray)v).a;
    if (v instanceof Map)
    {
      org.json.JSONObject r = new org.json.JSONObject();
      for (Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet())
        if (e.getKey() != null && e.getValue() != null) r.put(String.valueOf(e.getKey()), unwrap(e.getValue()));
      return r;
    }
    if (v instanceof Collection)
    {
      org.json.JSONArray r = new org.json.JSONArray();
      for (Object x : (Collection<?>)v) r.put(x == null ? JSONObject.NULL : unwrap(x));
      return r;
    }
    return v;
  }

  // endregion
}
