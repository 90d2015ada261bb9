// Stand-in for the host framework (javax.baja.sys): a int value.
package javax.baja.sys;

public final class BInteger
  extends BNumber
{
  public static final BInteger DEFAULT = new BInteger((int)0);

  public static BInteger make(int v) { return v == 0 ? DEFAULT : new BInteger(v); }
  public static BInteger make(String s) { return make(Integer.parseInt(s)); }

  private BInteger(int v) { this.v = v; }

  @Override
  public int getInt() { return v; }

  @Override
  public double getDouble() { return v; }

  @Override
  public String encodeToString() { return String.valueOf(v); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try { return make(s); }
    catch (NumberFormatException e) { throw new java.io.IOException("not an int: " + s, e); }
  }

  @Override
  public String toString() { return String.valueOf(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInteger.class);

  private final int v;
}
