// Stand-in for the host framework (com.tridium.json.quick): the compact JSON writer.
package com.tridium.json.quick;

import java.io.Writer;

import com.tridium.json.JSONWriter;

public class QuickJSONWriter
  extends JSONWriter
{
  public QuickJSONWriter(Writer out)
  {
    super(out);
  }

  /** A writer of compact JSON (no spaces, no line breaks) to out. */
  public static JSONWriter make(Writer out)
  {
    return new QuickJSONWriter(out);
  }
}
