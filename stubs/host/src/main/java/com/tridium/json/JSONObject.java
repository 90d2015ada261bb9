// Stand-in for the host framework (com.tridium.json): a JSON object, handed on to org.json.
package com.tridium.json;

import java.util.Iterator;
import java.util.Map;

public class JSONObject
{
  /** The JSON null value (the same object org.json uses). */
  public static final Object NULL = org.json.JSONObject.NULL;

  public JSONObject()
  {
    o = new org.json.JSONObject();
  }

  /**
   * From JSON text (String), a JSONTokener or a Map; an org.json object is wrapped as it is
   * (changes go to it).
   */
  public JSONObject(Object source)
  {
    o = JSONUtil.call(() ->
    {
      if (source instanceof org.json.JSONObject) return (org.json.JSONObject)source;
      if (source instanceof String) return new org.json.JSONObject((String)source);
      if (source instanceof JSONTokener) return new org.json.JSONObject(((JSONTokener)source).t);
      if (source instanceof Map) return (org.json.JSONObject)JSONUtil.unwrap(source);
      throw new JSONException("Cannot make a JSON object of " + source);
    });
  }

  // region read

  public Object get(String key) { return JSONUtil.wrap(JSONUtil.call(() -> o.get(key))); }
  public String getString(String key) { return JSONUtil.call(() -> o.getString(key)); }
  public int getInt(String key) { return JSONUtil.call(() -> o.getInt(key)); }
  public JSONObject getJSONObject(String key) { return new JSONObject(JSONUtil.call(() -> o.getJSONObject(key))); }
  public JSONArray getJSONArray(String key) { return new JSONArray(JSONUtil.call(() -> o.getJSONArray(key))); }

  public Object opt(String key) { return JSONUtil.wrap(o.opt(key)); }
  public String optString(String key) { return o.optString(key); }
  public String optString(String key, String def) { return o.optString(key, def); }
  public int optInt(String key, int def) { return o.optInt(key, def); }

  public JSONObject optJSONObject(String key)
  {
    org.json.JSONObject v = o.optJSONObject(key);
    return v == null ? null : new JSONObject(v);
  }

  public JSONArray optJSONArray(String key)
  {
    org.json.JSONArray v = o.optJSONArray(key);
    return v == null ? null : new JSONArray(v);
  }

  public boolean has(String key) { return o.has(key); }
  public int length() { return o.length(); }
  public Iterator<String> keys() { return o.keys(); }

  // endregion

  // region write

  /** Puts a value (a null value removes the key); maps and collections become JSON objects and arrays. */
  public JSONObject put(String key, Object value)
  {
    JSONUtil.call(() -> o.put(key, JSONUtil.unwrap(value)));
    return this;
  }

  // endregion

  @Override
  public String toString() { return o.toString(); }

  final org.json.JSONObject o;
}
