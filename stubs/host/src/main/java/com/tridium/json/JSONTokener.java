// Stand-in for the host framework (com.tridium.json): JSON text to parse, handed on to org.json.
package com.tridium.json;

import java.io.InputStream;
import java.io.Reader;

public class JSONTokener
{
  /** From a Reader, an InputStream or a String of JSON text. */
  public JSONTokener(Object source)
  {
    if (source instanceof Reader) t = new org.json.JSONTokener((Reader)source);
    else if (source instanceof InputStream) t = new org.json.JSONTokener((InputStream)source);
    else if (source instanceof String) t = new org.json.JSONTokener((String)source);
    else throw new JSONException("Cannot read JSON from " + source);
  }

  @Override
  public String toString() { return t.toString(); }

  final org.json.JSONTokener t;
}
