/*
 * Turns the value encoder's callbacks into compact JSON through a JSONWriter. A named start opens
 * an object carrying an "nm" key, a "p" start opens a bare object, and attributes become key/value
 * pairs, while indentation, comments and newlines are ignored. Infinite and NaN doubles are
 * written as strings, handle attributes are dropped and name attributes are unescaped. When built
 * from a file or stream it owns the stream chain and must be closed; when given a JSONWriter it
 * holds no streams, so flush and close do nothing.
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
 * An encoder plugin that encodes component model data as JSON text
 */
public class ModelEncoderPlugin
   implements ValueDocEncoder.IEncoderPlugin
{
   /**
    * This plugin should be used either within a try-with-resources or guaranteed to call
    * {@link #close()} to release resources.
    */
   public ModelEncoderPlugin(File file)
      throws IOException
   {
      // Files.newOutputStream creates the file or truncates an existing one, and the stream is
      // then owned by this plugin.
      this(Files.newOutputStream(file.toPath()));
   }

   /**
    * This plugin should be used either within a try-with-resources or guaranteed to call
    * {@link #close()} to release resources.
    */
   public ModelEncoderPlugin(OutputStream out)
      throws IOException
   {
      this.out = new BufferedOutputStream(out);
      // The writer wraps the stream passed in and encodes text as UTF-8; the JSON writer writes
      // through it.
      outw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      w = QuickJSONWriter.make(outw);
   }

   public ModelEncoderPlugin(JSONWriter w)
      throws IOException
   {
      // The stream fields stay null here, so flush and close never touch the supplied writer.
      this.w = w;
   }

   @Override
   public IEncoderPlugin encodeDocStart()
      throws IOException
   {
      return this;
   }

   @Override
   public IEncoderPlugin encodeDocEnd()
      throws IOException
   {
      return this;
   }

   @Override
   public IEncoderPlugin encodeDocument(ValueDocEncoder enc, BValue value)
      throws IOException
   {
      enc.encode(value);
      return this;
   }

   @Override
   public IEncoderPlugin start(String name)
      throws IOException
   {
      try
      {
         // For example start("foo") emits {"nm":"foo", while start("p") emits a bare {.
         if (!PROPERTY_NAME.equals(name))
         {
            w.object().key("nm").value(name);
         }
         else
         {
            w.object();
         }
      }
      catch (JSONException e)
      {
         throw new ModelEncoderIoException(e);
      }
      return this;
   }

   @Override
   public IEncoderPlugin startArray(String name)
      throws IOException
   {
      try
      {
         // Arrays are always written under a key, so startArray must be called inside an open
         // object.
         w.key(name).array();
      }
      catch (JSONException e)
      {
         throw new ModelEncoderIoException(e);
      }
      return this;
   }

   @Override
   public IEncoderPlugin endArray()
      throws IOException
   {
      try
      {
         w.endArray();
      }
      catch (JSONException e)
      {
         throw new ModelEncoderIoException(e);
      }
      return this;
   }

   @Override
   public IEncoderPlugin end()
      throws IOException
   {
      try
      {
         w.endObject();
      }
      catch (JSONException e)
      {
         throw new ModelEncoderIoException(e);
      }
      return this;
   }

   @Override
   public IEncoderPlugin end(String n)
      throws IOException
   {
      // The name is ignored; every end closes the innermost open object.
      return end();
   }

   @Override
   public IEncoderPlugin endAttr()
      throws IOException
   {
      return this;
   }

   @Override
   public IEncoderPlugin newLine()
      throws IOException
   {
      return this;
   }

   @Override
   public IEncoderPlugin endProp()
      throws IOException
   {
      try
      {
         // endProp closes an object exactly as end does.
         w.endObject();
      }
      catch (JSONException e)
      {
         throw new ModelEncoderIoException(e);
      }
      return this;
   }

   @Override
   public IEncoderPlugin key(String key)
      throws IOException
   {
      try
      {
         w.key(key);
      }
      catch (JSONException e)
      {
         throw new ModelEncoderIoException(e);
      }
      return this;
   }

   @Override
   public IEncoderPlugin attr(String n, boolean v)
      throws IOException
   {
      try
      {
         w.key(n).value(v);
      }
      catch (JSONException e)
      {
         throw new ModelEncoderIoException(e);
      }
      return this;
   }

   @Override
   public IEncoderPlugin attr(String n, double v)
      throws IOException
   {
      try
      {
         // JSON has no literal for infinity or NaN, so these become strings, e.g. 1.0/0 is written
         // as "Infinity"; finite values stay numbers.
         if (Double.POSITIVE_INFINITY == v)
         {
            w.key(n).value("Infinity");
         }
         else if (Double.NEGATIVE_INFINITY == v)
         {
            w.key(n).value("-Infinity");
         }
         else if (Double.isNaN(v))
         {
            w.key(n).value("NaN");
         }
         else
         {
            w.key(n).value(v);
         }
      }
      catch (JSONException e)
      {
         throw new ModelEncoderIoException(e);
      }
      return this;
   }

   /**
    * Not part of the plugin interface, so it is reached only through a ModelEncoderPlugin
    * reference, and integer values are written as longs.
    */
   public IEncoderPlugin attr(String n, long v)
      throws IOException
   {
      try
      {
         w.key(n).value(v);
      }
      catch (JSONException e)
      {
         throw new ModelEncoderIoException(e);
      }
      return this;
   }

   @Override
   public IEncoderPlugin attr(String n, String v)
      throws IOException
   {
      // The handle attribute is dropped from the output entirely.
      if (HANDLE_NAME.equals(n))
      {
         return this;
      }

      try
      {
         // Names listed in UNESCAPED_ATTRS are slot-unescaped before writing; all others are
         // written as given.
         if (UNESCAPED_ATTRS.contains(n))
         {
            w.key(n).value(EscUtil.slot.unescape(v));
         }
         else
         {
            w.key(n).value(v);
         }
      }
      catch (JSONException e)
      {
         throw new ModelEncoderIoException(e);
      }
      return this;
   }

   @Override
   public IEncoderPlugin attrSafe(String n, String v)
      throws IOException
   {
      // There is no separate safe form here; this behaves exactly like attr.
      return attr(n, v);
   }

   @Override
   public IEncoderPlugin value(String v)
      throws IOException
   {
      try
      {
         w.value(v);
      }
      catch (JSONException e)
      {
         throw new ModelEncoderIoException(e);
      }
      return this;
   }

   @Override
   public IEncoderPlugin comment(String v)
      throws IOException
   {
      return this;
   }


////////////////////////////////////////////////////////////////
// Indent
////////////////////////////////////////////////////////////////

   @Override
   public IEncoderPlugin incrementIndent()
      throws IOException
   {
      return this;
   }

   @Override
   public IEncoderPlugin decrementIndent()
      throws IOException
   {
      return this;
   }

   @Override
   public IEncoderPlugin indent()
      throws IOException
   {
      return this;
   }

   @Override
   public int getIndent()
   {
      // -1 reports that this plugin keeps no indentation level.
      return -1;
   }

   @Override
   public IEncoderPlugin encodeType(Type type)
      throws IOException
   {
      // The type's text goes under "t" through the string attr, so it passes the handle and
      // unescape checks, neither of which matches "t".
      return attr(TYPE_NAME, type.toString());
   }

   @Override
   public void flush()
      throws IOException
   {
      // The writer is flushed before the stream so its buffered characters reach the stream first.
      if (outw != null)
      {
         outw.flush();
      }

      if (out != null)
      {
         out.flush();
      }
   }

   @Override
   public void close()
      throws IOException
   {
      // Try-with-resources closes the writer, then the stream, even if flush throws; null
      // resources are skipped, so a second close or a plugin built from a JSONWriter closes
      // nothing.
      try (OutputStream closingOut = out;
           OutputStreamWriter closingOutw = outw)
      {
         flush();

         // drop the streams so later flush/close calls do nothing
         outw = null;
         out = null;
      }
   }

   @Override
   public boolean isZipped()
   {
      return false;
   }

   @Override
   public void setZipped(boolean zipped)
      throws IOException
   {
      // Zipped output is not supported; isZipped always reports false.
      throw new UnsupportedOperationException();
   }

   // Wraps a JSONException as an IOException.
   private static class ModelEncoderIoException
      extends IOException
   {
      private ModelEncoderIoException(JSONException e)
      {
         super(e.getMessage());
         // Keeps the JSONException as the cause so its stack trace stays available to callers.
         initCause(e);
      }

      private static final long serialVersionUID = 3909741189989770548L;
   }

   /**
    * Attribute names whose values are unescaped with {@link EscUtil#slot} before being written.
    */
   public static final List<String> UNESCAPED_ATTRS = Arrays.asList("n", "n:name", "n:displayName", "n:history");

   private final JSONWriter w;
   /**
    * Null when the plugin was built from a JSONWriter or after close has run.
    */
   private OutputStream out;
   private OutputStreamWriter outw;

   public static final String PROPERTY_NAME = "p";
   public static final String TYPE_NAME = "t";
   public static final String HANDLE_NAME = "h";
}
