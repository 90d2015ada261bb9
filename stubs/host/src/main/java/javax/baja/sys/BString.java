// Stand-in for the host framework (javax.baja.sys): a string value.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BString
  extends BSimple
  implements BIDataValue
{
  public static final BString DEFAULT = new BString("");

  public static BString make(String s) { return s == null || s.isEmpty() ? DEFAULT : new BString(s); }

  private BString(String s) { this.s = s; }

  public String getString() { return s; }

  @Override
  public String encodeToString() { return s; }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public boolean equals(Object o) { return o instanceof BString && ((BString)o).s.equals(s); }

  @Override
  public int hashCode() { return s.hashCode(); }

  @Override
  public String toString() { return s; }

  @Override
  public String toString(Context cx) { return s; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BString.class);

  private final String s;
}
