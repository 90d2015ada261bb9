// Stand-in for the host framework (javax.baja.sys): an immutable value encoded as a string.
package javax.baja.sys;

import java.io.IOException;

public abstract class BSimple
  extends BValue
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimple.class);

  public String encodeToString() throws IOException { return toString(); }

  /**
   * Unlike the framework, where decodeFromString is abstract, this stub's default throws
   * IOException.
   */
  public BObject decodeFromString(String s) throws IOException
  {
    throw new IOException("decode not supported for " + getType());
  }

  @Override
  public String toString(Context cx)
  {
    try { return encodeToString(); }
    catch (IOException e) { return super.toString(); }
  }

  @Override
  public boolean equivalent(Object o) { return equals(o); }
}
