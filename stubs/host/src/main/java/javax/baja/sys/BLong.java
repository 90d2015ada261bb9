// Stand-in for the host framework (javax.baja.sys): a long value.
package javax.baja.sys;

public final class BLong
  extends BNumber
{
  public static final BLong DEFAULT = new BLong((long)0);

  public static BLong make(long v) { return v == 0 ? DEFAULT : new BLong(v); }
  public static BLong make(String s) { return make(Long.parseLong(s)); }

  private BLong(long v) { this.v = v; }

  @Override
  public long getLong() { return v; }

  @Override
  public double getDouble() { return v; }

  @Override
  public String encodeToString() { return String.valueOf(v); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try { return make(s); }
    catch (NumberFormatException e) { throw new java.io.IOException("not a long: " + s, e); }
  }

  @Override
  public String toString() { return String.valueOf(v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLong.class);

  private final long v;
}
