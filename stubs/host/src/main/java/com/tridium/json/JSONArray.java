// Stand-in for the host framework (com.tridium.json): a JSON array, handed on to org.json.
package com.tridium.json;

import java.util.Collection;

public class JSONArray
{
  public JSONArray()
  {
    a = new org.json.JSONArray();
  }

  /**
   * From JSON text (String), a JSONTokener, or a Collection; an org.json array is
   * wrapped as it is (changes go to it).
   */
  public JSONArray(Object source)
  {
    a = JSONUtil.call(() ->
    {
      if (source instanceof org.json.JSONArray) return (org.json.JSONArray)source;
      if (source instanceof String) return new org.json.JSONArray((String)source);
      if (source instanceof JSONTokener) return new org.json.JSONArray(((JSONTokener)source).t);
      if (source instanceof Collection) return (org.json.JSONArray)JSONUtil.unwrap(source);
      throw new JSONException("Cannot make a JSON array of " + source);
    });
  }

  public int length() { return a.length(); }
  public Object get(int i) { return JSONUtil.wrap(JSONUtil.call(() -> a.get(i))); }
  public String getString(int i) { return JSONUtil.call(() -> a.getString(i)); }
  public JSONObject getJSONObject(int i) { return new JSONObject(JSONUtil.call(() -> a.getJSONObject(i))); }

  /** Appends a value; maps and collections become JSON objects and arrays. */
  public JSONArray put(Object value)
  {
    JSONUtil.call(() -> a.put(JSONUtil.unwrap(value)));
    return this;
  }

  @Override
  public String toString() { return a.toString(); }

  final org.json.JSONArray a;
}
