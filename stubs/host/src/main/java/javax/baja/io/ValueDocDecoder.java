// Stand-in for the host framework (javax.baja.io): reads back a document of ValueDocEncoder's default (JSON) plug-in.
package javax.baja.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ValueDocDecoder
  implements AutoCloseable
{
  /** Reads the document of the file the ord resolves to. */
  public ValueDocDecoder(BOrd ord)
    throws IOException
  {
    Object file = ord.get();
    if (!(file instanceof BIFile)) throw new IOException("Not a file: " + ord);
    in = ((BIFile)file).getInputStream();
  }

  /** Reads the document of a stream. */
  public ValueDocDecoder(InputStream in)
  {
    this.in = in;
  }

  /** The value the document holds, with its descendants. */
  public BValue decodeDocument()
    throws IOException
  {
    try
    {
      // Only the JSON layout written by this stub's encoder is read, as UTF-8. The host
      // framework's decoder reads the XML bog format by default.
      return decode(new JSONObject(new JSONTokener(new InputStreamReader(in, StandardCharsets.UTF_8))));
    }
    catch (JSONException e)
    {
      throw new IOException("Invalid value document: " + e.getMessage(), e);
    }
  }

  private BValue decode(JSONObject p)
    throws IOException
  {
    Type type = Sys.getType(p.getString("t"));
    if (type == null) throw new IOException("Unknown type " + p.getString("t"));
    if (type.isSimple())
      return (BValue)((BSimple)type.getInstance()).decodeFromString(p.getString("v"));

    BComplex c = (BComplex)type.getInstance();
    JSONArray props = p.optJSONArray("p");
    for (int i = 0; props != null && i < props.length(); i++)
    {
      JSONObject child = props.getJSONObject(i);
      String name = child.getString("n");
      BValue v = decode(child);
      Property prop = c.getProperty(name);
      if (prop != null && prop.isFrozen())
      {
        c.set(prop, v);
        c.setFlags(prop, child.has("f") ? Flags.decodeFromString(child.getString("f")) : 0);
      }
      else
      {
        c.add(name, v, child.has("f") ? Flags.decodeFromString(child.getString("f")) : 0);
      }
    }
    return c;
  }

  @Override
  public void close()
    throws IOException
  {
    in.close();
  }

  private final InputStream in;
}
