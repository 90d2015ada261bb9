// Stand-in for the host framework (javax.baja.sys): a float value.
package javax.baja.sys;

public final class BFloat
  extends BNumber
{
  public static final BFloat DEFAULT = new BFloat((float)0);

  public static BFloat make(float v) { return v == 0 ? DEFAULT : new BFloat(v); }
  public static BFloat make(String s) { return make(Float.parseFloat(s)); }

  private BFloat(float v) { this.v = v; }

  @Override
  public float getFloat() { return v; }

  @Override
  public double getDouble() { return v; }

  @Override
  public String encodeToString() throws java.io.IOException { return String.valueOf(v); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try { return make(s); }
    catch (NumberFormatException e) { throw new java.io.IOException("not a float: " + s, e); }
  }

  @Override
  public String toString() { return String.valueOf(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFloat.class);

  private final float v;
}
