/*
 * Writes the encoder's element calls as JSON through a JSONWriter: start opens an object, end and
 * endProp close it, startArray and endArray wrap a keyed array, and the attr overloads write
 * key-value pairs. Elements named "p" open an anonymous object, while any other name opens an
 * object whose "nm" key holds that name. Indentation, comments, newlines and document start and
 * end do nothing, and zipping is not supported. When built from a file or stream, close flushes
 * and closes that stream; when built from a ready JSONWriter, flush and close touch no stream.
 */
package com.tridium.cloudLink.forge.model;

import com.tridium.json.JSONException;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;
import com.tridium.util.EscUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.baja.io.ValueDocEncoder;
import javax.baja.io.ValueDocEncoder.IEncoderPlugin;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;

/**
 * Encoder plugin that writes the model as JSON.
 */
public final class ModelEncoderPlugin
    implements IEncoderPlugin
{
  public ModelEncoderPlugin(File file)
    throws IOException
  {
    // Files.newOutputStream with no options creates the file or truncates an existing one.
    this(Files.newOutputStream(file.toPath()));
  }

  public ModelEncoderPlugin(OutputStream out)
    throws IOException
  {
    this.out = new BufferedOutputStream(out);
    this.outw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    // The JSON writer writes UTF-8 text through outw; out and outw are kept so flush and close can
    // reach the streams.
    this.w = QuickJSONWriter.make(outw);
  }

  public ModelEncoderPlugin(JSONWriter writer)
    throws IOException
  {
    // out and outw stay null on this path, so flush and close leave the writer's destination alone
    // and the caller keeps ownership of it.
    this.w = writer;
  }

  public IEncoderPlugin encodeDocStart()
    throws IOException
  {
    return this;
  }

  public IEncoderPlugin encodeDocEnd()
    throws IOException
  {
    return this;
  }

  public IEncoderPlugin encodeDocument(ValueDocEncoder encoder, BValue doc)
    throws IOException
  {
    encoder.encode(doc);
    return this;
  }

  public IEncoderPlugin start(String elemName)
    throws IOException
  {
    try
    {
      // For example, start("p") emits { while start("slot") emits { "nm": "slot".
      if(!"p".equals(elemName))
      {
        w.object().key("nm").value(elemName);
      }
      else
      {
        w.object();
      }
      return this;
    }
    catch(JSONException e)
    {
      throw new ModelEncoderIoException(e);
    }
  }

  public IEncoderPlugin startArray(String arrayName)
      throws IOException
  {
    try
    {
      w.key(arrayName).array();
      return this;
    }
    catch(JSONException e)
    {
      throw new ModelEncoderIoException(e);
    }
  }

  public ValueDocEncoder.IEncoderPlugin endArray()
      throws IOException
  {
    try
    {
      w.endArray();
      return this;
    }
    catch(JSONException e)
    {
      throw new ModelEncoderIoException(e);
    }
  }

  public IEncoderPlugin end()
    throws IOException
  {
    try
    {
      w.endObject();
      return this;
    }
    catch(JSONException e)
    {
      throw new ModelEncoderIoException(e);
    }
  }

  public IEncoderPlugin end(String elemName)
    throws IOException
  {
    // The element name is ignored and the innermost JSON object is closed, so end calls must pair
    // with start calls in reverse order.
    return end();
  }

  public IEncoderPlugin endAttr()
    throws IOException
  {
    return this;
  }

  public IEncoderPlugin newLine()
    throws IOException
  {
    // no action necessary
    return this;
  }

  public IEncoderPlugin endProp()
    throws IOException
  {
    try
    {
      // Closes the current object just as end() does.
      w.endObject();
      return this;
    }
    catch(JSONException e)
    {
      throw new ModelEncoderIoException(e);
    }
  }

  public IEncoderPlugin key(String key)
      throws IOException
  {
    try
    {
      w.key(key);
      return this;
    }
    catch(JSONException e)
    {
      throw new ModelEncoderIoException(e);
    }
  }

  public IEncoderPlugin attr(String attrName, boolean val)
      throws IOException
  {
    try
    {
      w.key(attrName).value(val);
      return this;
    }
    catch(JSONException e)
    {
      throw new ModelEncoderIoException(e);
    }
  }

  public IEncoderPlugin attr(String attrName, double val)
    throws IOException
  {
    try
    {
      // JSON numbers cannot hold infinities or NaN, so these three values are written as the
      // strings "Infinity", "-Infinity" and "NaN"; every other double is written as a number.
      if (Double.POSITIVE_INFINITY == val)
      {
        w.key(attrName).value("Infinity");
      }
      else if (Double.NEGATIVE_INFINITY == val)
      {
        w.key(attrName).value("-Infinity");
      }
      else if (Double.isNaN(val))
      {
        w.key(attrName).value("NaN");
      }
      else
      {
        w.key(attrName).value(val);
      }
      return this;
    }
    catch(JSONException e)
    {
      throw new ModelEncoderIoException(e);
    }
  }

  public IEncoderPlugin attr(String attrName, long val) throws IOException
  {
    try
    {
      w.key(attrName).value(val);
      return this;
    }
    catch(JSONException e)
    {
      throw new ModelEncoderIoException(e);
    }
  }

  public IEncoderPlugin attr(String attrName, String str) throws IOException
  {
    // never encode a handle...
    if ("h".equals(attrName))
    {
      // A handle attribute is dropped whatever its value, so attr and attrSafe never write an "h"
      // key.
      return this;
    }

    try
    {
      // Names in UNESCAPED_ATTRS have slot escaping removed with EscUtil.slot.unescape before
      // writing; all other strings are written as given.
      if (UNESCAPED_ATTRS.contains(attrName))
      {
        w.key(attrName).value(EscUtil.slot.unescape(str));
      }
      else
      {
        w.key(attrName).value(str);
      }
      return this;
    }
    catch(JSONException e)
    {
      throw new ModelEncoderIoException(e);
    }
  }

  public IEncoderPlugin attrSafe(String attrName, String str) throws IOException
  {
    // Same handling as attr, including the handle rule and the unescaping.
    return attr(attrName, str);
  }

  public IEncoderPlugin value(String value) throws IOException
  {
    try
    {
      w.value(value);
      return this;
    }
    catch(JSONException e)
    {
      throw new ModelEncoderIoException(e);
    }
  }

  public IEncoderPlugin comment(String text)
      throws IOException
  {
    return this;
  }

  public IEncoderPlugin incrementIndent() throws IOException
  {
    // noop;
    return this;
  }

  public IEncoderPlugin decrementIndent() throws IOException
  {
    // noop;
    return this;
  }

  public IEncoderPlugin indent() throws IOException
  {
    // noop;
    return this;
  }

  public int getIndent()
  {
    // -1 signals that this plugin keeps no indent level.
    return -1;
  }

  public IEncoderPlugin encodeType(Type type) throws IOException
  {
    // The type is written as its string form under the "t" key.
    return attr(TYPE_NAME, type.toString());
  }

  public void flush() throws IOException
  {
    if (outw != null) { outw.flush(); }
    if (out != null) { out.flush(); }
  }

  public void close() throws IOException
  {
    // The nested try-with-resources blocks flush first, then close outw before out;
    // try-with-resources skips null resources, and nulling both fields turns later flush or close
    // calls into no-ops.
    try (var clOut = out)
    {
      try (var clOutw = outw)
      {
        flush();
        outw = null;
        out  = null;
      }
    }
  }

  public boolean isZipped()
  {
    return false;
  }

  public void setZipped(boolean flag) throws IOException
  {
    // isZipped always returns false, and any request to set zipping throws.
    throw new UnsupportedOperationException();
  }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  /**
   *  Wraps a JSONException as an IOException.
   */
  private  static class ModelEncoderIoException extends IOException
  {
    private ModelEncoderIoException(JSONException e)
    {
      // Keeps the JSON message and chains the original exception as the cause, so JSON failures
      // pass through the IOException-only plugin methods.
      super(e.getMessage());
      initCause(e);
    }

    /** Serial Version. */
    private static final long serialVersionUID = 3909741189989770548L;
  }

  public static final String PROPERTY_NAME = "p";
  public static final String TYPE_NAME = "t";
  public static final String HANDLE_NAME = "h";

  /**
   * Attribute names whose string values attr writes slot-unescaped.
   */
  public static final List<String> UNESCAPED_ATTRS = Arrays.asList("n", "n:name", "n:displayName", "n:history");

  /**
   * Receives all JSON output; fixed at construction.
   */
  private final JSONWriter w;
  private OutputStream out;
  private OutputStreamWriter outw;
}
