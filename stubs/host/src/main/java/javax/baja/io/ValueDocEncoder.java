// Stand-in for the host framework (javax.baja.io): writes a component tree as a value document through a plug-in.
package javax.baja.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.baja.security.BPermissions;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

import com.tridium.json.JSONWriter;

/**
 * A value is written as one "p" entry: start("p"), attributes "n" (name), "f" (slot flags, when
 * any), "t" (type), "h" (handle of a mounted component), then for a simple "v" (its string
 * encoding) and endProp(); for a complex endAttr(), its properties as the array "p" of such
 * entries (a component through encodingComponent, or encodingComponentStub when it is deeper
 * than the depth given to encode), then end("p").
 */
public class ValueDocEncoder
{
  // region plug-in

  /** Writes the document's syntax; the encoder decides what is written. */
  public interface IEncoderPlugin
    extends Closeable
  {
    IEncoderPlugin encodeDocStart() throws IOException;
    IEncoderPlugin encodeDocEnd() throws IOException;
    /** Writes the document's value, normally by calling enc.encode(value). */
    IEncoderPlugin encodeDocument(ValueDocEncoder enc, BValue value) throws IOException;
    IEncoderPlugin start(String name) throws IOException;
    IEncoderPlugin startArray(String name) throws IOException;
    IEncoderPlugin endArray() throws IOException;
    IEncoderPlugin end() throws IOException;
    IEncoderPlugin end(String name) throws IOException;
    IEncoderPlugin endAttr() throws IOException;
    IEncoderPlugin endProp() throws IOException;
    IEncoderPlugin newLine() throws IOException;
    IEncoderPlugin key(String key) throws IOException;
    IEncoderPlugin attr(String name, boolean value) throws IOException;
    IEncoderPlugin attr(String name, double value) throws IOException;
    IEncoderPlugin attr(String name, String value) throws IOException;
    IEncoderPlugin attrSafe(String name, String value) throws IOException;
    IEncoderPlugin value(String value) throws IOException;
    IEncoderPlugin comment(String text) throws IOException;
    IEncoderPlugin incrementIndent() throws IOException;
    IEncoderPlugin decrementIndent() throws IOException;
    IEncoderPlugin indent() throws IOException;
    int getIndent();
    IEncoderPlugin encodeType(Type type) throws IOException;
    void flush() throws IOException;
    @Override
    void close() throws IOException;
    boolean isZipped();
    void setZipped(boolean zipped) throws IOException;
  }

  // endregion

  // region constructors

  public ValueDocEncoder(IEncoderPlugin plugin) throws IOException { this(plugin, null); }

  public ValueDocEncoder(IEncoderPlugin plugin, Context cx)
    throws IOException
  {
    this.plugin = plugin;
    this.cx = cx;
  }

  public ValueDocEncoder(File file) throws IOException { this(file, null); }
  public ValueDocEncoder(File file, Context cx) throws IOException { this(new FileOutputStream(file), cx); }
  public ValueDocEncoder(OutputStream out) throws IOException { this(out, null); }
  public ValueDocEncoder(OutputStream out, Context cx) throws IOException { this(new JsonPlugin(out), cx); }

  // endregion

  // region encoding

  /** Writes a whole document holding value and all its descendants, and flushes it. */
  public void encodeDocument(BValue value)
    throws IOException
  {
    plugin.encodeDocStart();
    plugin.encodeDocument(this, value);
    plugin.encodeDocEnd();
    plugin.flush();
  }

  /** Writes value with no name and all its descendants. */
  public void encode(BValue value)
    throws IOException
  {
    encode(null, value, Integer.MAX_VALUE);
  }

  /**
   * Writes value under name (null: no name). depth is how many levels of child components are
   * written in full below value; deeper components go through encodingComponentStub.
   */
  public void encode(String name, BValue value, int depth)
    throws IOException
  {
    encode(name, 0, value, depth);
  }

  private void encode(String name, int flags, BValue value, int depth)
    throws IOException
  {
    plugin.start(PROP);
    if (name != null) plugin.attr("n", name);
    if (flags != 0) plugin.attr("f", Flags.encodeToString(flags));
    plugin.encodeType(value.getType());
    if (value instanceof BComponent && ((BComponent)value).getHandle() != null)
      plugin.attr("h", ((BComponent)value).getHandle());

    if (!(value instanceof BComplex))
    {
      plugin.attr("v", value instanceof BSimple ? ((BSimple)value).encodeToString() : value.toString());
      plugin.endProp();
      return;
    }

    plugin.endAttr();
    int saved = this.depth;
    this.depth = depth;
    try
    {
      if (value instanceof BComponent)
      {
        if (depth < 0) encodingComponentStub((BComponent)value);
        else encodingComponent((BComponent)value);
      }
      else
      {
        encodeProperties((BComplex)value);
      }
    }
    finally
    {
      this.depth = saved;
    }
    plugin.end(PROP);
  }

  /** Writes a component in full: the base writes its properties. */
  protected void encodingComponent(BComponent c)
    throws IOException
  {
    encodeProperties(c);
  }

  /** Writes a component that is deeper than the depth asked for: the base writes nothing more. */
  protected void encodingComponentStub(BComponent c)
    throws IOException
  {
  }

  /** Writes the properties of a complex as the array "p", leaving out what may be skipped. */
  private void encodeProperties(BComplex c)
    throws IOException
  {
    BPermissions perms = permissions(c);
    plugin.startArray(PROP);
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      if (v == null) continue;
      if (!encodeTransients && Flags.isTransient(c, p)) continue;
      if (canSkipEncodingProperty(c, p, v, perms)) continue;
      encode(p.getName(), c.getFlags(p), v, v instanceof BComponent ? depth - 1 : depth);
    }
    plugin.endArray();
  }

  /**
   * True to leave a property out: the base leaves out what the context's user may not read, and
   * frozen properties that still hold their default value and flags.
   */
  protected boolean canSkipEncodingProperty(BComplex parent, Property prop, BValue curVal, BPermissions perms)
  {
    if (perms != null && !perms.has(Flags.isOperator(parent, prop) ? BPermissions.OPERATOR_READ : BPermissions.ADMIN_READ))
      return true;
    return prop.isFrozen()
      && parent.getFlags(prop) == prop.getDefaultFlags()
      && curVal.equivalent(prop.getDefaultValue());
  }

  private BPermissions permissions(BComplex c)
  {
    BComponent comp = c instanceof BComponent ? (BComponent)c : c.getParentComponent();
    return comp == null ? null : comp.getPermissions(cx);
  }

  // endregion

  // region writing through the plug-in

  public IEncoderPlugin start(String name) throws IOException { return plugin.start(name); }
  public IEncoderPlugin end(String name) throws IOException { return plugin.end(name); }
  public IEncoderPlugin startArray(String name) throws IOException { return plugin.startArray(name); }
  public IEncoderPlugin endArray() throws IOException { return plugin.endArray(); }
  public IEncoderPlugin attr(String name, String value) throws IOException { return plugin.attr(name, value); }
  public IEncoderPlugin attr(String name, boolean value) throws IOException { return plugin.attr(name, value); }

  public void flush() throws IOException { plugin.flush(); }

  /** Flushes and closes the plug-in (and the stream it writes to). */
  public void close() throws IOException { plugin.close(); }

  // endregion

  // region settings

  /** Whether transient properties are written (default true). */
  public void setEncodeTransients(boolean encodeTransients) { this.encodeTransients = encodeTransients; }

  /** Whether the encoder is run on the caller's thread only. */
  public boolean isSyncEncoder() { return false; }

  // endregion

  // region default plug-in

  /** Writes the document as JSON text (UTF-8): each "p" entry is an object. */
  private static final class JsonPlugin
    implements IEncoderPlugin
  {
    JsonPlugin(OutputStream out)
    {
      this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      w = new JSONWriter(this.out);
    }

    public IEncoderPlugin encodeDocStart() { return this; }
    public IEncoderPlugin encodeDocEnd() { return this; }
    public IEncoderPlugin encodeDocument(ValueDocEncoder enc, BValue value) throws IOException { enc.encode(value); return this; }
    public IEncoderPlugin start(String name) { w.object(); return this; }
    public IEncoderPlugin startArray(String name) { w.key(name).array(); return this; }
    public IEncoderPlugin endArray() { w.endArray(); return this; }
    public IEncoderPlugin end() { w.endObject(); return this; }
    public IEncoderPlugin end(String name) { return end(); }
    public IEncoderPlugin endAttr() { return this; }
    public IEncoderPlugin endProp() { return end(); }
    public IEncoderPlugin newLine() { return this; }
    public IEncoderPlugin key(String key) { w.key(key); return this; }
    public IEncoderPlugin attr(String name, boolean value) { w.key(name).value(value); return this; }
    public IEncoderPlugin attr(String name, double value) { w.key(name).value(value); return this; }
    public IEncoderPlugin attr(String name, String value) { w.key(name).value(value); return this; }
    public IEncoderPlugin attrSafe(String name, String value) { return attr(name, value); }
    public IEncoderPlugin value(String value) { w.value(value); return this; }
    public IEncoderPlugin comment(String text) { return this; }
    public IEncoderPlugin incrementIndent() { return this; }
    public IEncoderPlugin decrementIndent() { return this; }
    public IEncoderPlugin indent() { return this; }
    public int getIndent() { return -1; }
    public IEncoderPlugin encodeType(Type type) { return attr("t", type.toString()); }
    public void flush() throws IOException { out.flush(); }
    public void close() throws IOException { out.close(); }
    public boolean isZipped() { return false; }
    public void setZipped(boolean zipped) { if (zipped) throw new UnsupportedOperationException("zipped"); }

    private final Writer out;
    private final JSONWriter w;
  }

  // endregion

  static final String PROP = "p";

  protected final IEncoderPlugin plugin;
  private final Context cx;
  private boolean encodeTransients = true;
  private int depth = Integer.MAX_VALUE;
}
