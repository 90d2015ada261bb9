// Stand-in for the host framework (javax.baja.sys): a boolean value.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BBoolean
  extends BSimple
  implements BIBoolean, BIDataValue
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final BBoolean DEFAULT = FALSE;

  public static BBoolean make(boolean b) { return b ? TRUE : FALSE; }
  public static BBoolean make(String s) { return make(Boolean.parseBoolean(s)); }

  private BBoolean(boolean b) { this.b = b; }

  @Override
  public boolean getBoolean() { return b; }

  @Override
  public String encodeToString() { return String.valueOf(b); }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public String toString(Context cx)
  {
    if (cx != null)
    {
      BObject t = cx.getFacet(b ? BFacets.TRUE_TEXT : BFacets.FALSE_TEXT);
      if (t != null) return t.toString();
    }
    return String.valueOf(b);
  }

  @Override
  public String toString() { return String.valueOf(b); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoolean.class);

  private final boolean b;
}
