// Stand-in for the host framework (com.tridium.json): writes JSON text, handed on to org.json's JSONWriter.
package com.tridium.json;

import java.io.Writer;

public class JSONWriter
{
  public JSONWriter(Writer out)
  {
    w = new org.json.JSONWriter(out);
  }

  public JSONWriter object() { JSONUtil.call(w::object); return this; }
  public JSONWriter endObject() { JSONUtil.call(w::endObject); return this; }
  public JSONWriter array() { JSONUtil.call(w::array); return this; }
  public JSONWriter endArray() { JSONUtil.call(w::endArray); return this; }
  public JSONWriter key(String key) { JSONUtil.call(() -> w.key(key)); return this; }
  public JSONWriter value(boolean v) { JSONUtil.call(() -> w.value(v)); return this; }
  public JSONWriter value(long v) { JSONUtil.call(() -> w.value(v)); return this; }
  public JSONWriter value(double v) { JSONUtil.call(() -> w.value(v)); return this; }

  /** Writes a value; JSONObject/JSONArray (and maps, collections) are written as JSON. */
  public JSONWriter value(Object v) { JSONUtil.call(() -> w.value(JSONUtil.unwrap(v))); return this; }

  private final org.json.JSONWriter w;
}
