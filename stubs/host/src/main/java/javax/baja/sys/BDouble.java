// Stand-in for the host framework (javax.baja.sys): a double value.
package javax.baja.sys;

public final class BDouble
  extends BNumber
{
  public static final BDouble DEFAULT = new BDouble((double)0);

  public static BDouble make(double v) { return v == 0 ? DEFAULT : new BDouble(v); }
  public static BDouble make(String s) { return make(Double.parseDouble(s)); }

  private BDouble(double v) { this.v = v; }

  @Override
  public double getDouble() { return v; }

  @Override
  public String encodeToString() throws java.io.IOException { return String.valueOf(v); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try { return make(s); }
    catch (NumberFormatException e) { throw new java.io.IOException("not a double: " + s, e); }
  }

  @Override
  public String toString() { return String.valueOf(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDouble.class);

  private final double v;
}
