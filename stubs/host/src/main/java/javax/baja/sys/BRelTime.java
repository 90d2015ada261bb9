// Stand-in for the host framework (javax.baja.sys): a duration in milliseconds.
package javax.baja.sys;

public final class BRelTime
  extends BSimple
{
  public static final BRelTime DEFAULT = new BRelTime(0);
  public static final BRelTime SECOND = new BRelTime(1000L);
  public static final BRelTime MINUTE = new BRelTime(60000L);
  public static final BRelTime HOUR = new BRelTime(3600000L);
  public static final BRelTime DAY = new BRelTime(86400000L);

  public static BRelTime make(long millis) { return millis == 0 ? DEFAULT : new BRelTime(millis); }
  public static BRelTime makeSeconds(int s) { return make(s * 1000L); }
  public static BRelTime makeMinutes(int m) { return make(m * 60000L); }
  public static BRelTime makeHours(int h) { return make(h * 3600000L); }
  public static BRelTime makeDays(int d) { return make(d * 86400000L); }

  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public int getSeconds() { return (int)(millis / 1000L); }
  public int getMinutes() { return (int)(millis / 60000L); }
  public int getHours() { return (int)(millis / 3600000L); }
  public int getDays() { return (int)(millis / 86400000L); }

  @Override
  public String encodeToString() { return String.valueOf(millis); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try { return make(Long.parseLong(s.trim())); }
    catch (NumberFormatException e) { throw new java.io.IOException("not a duration: " + s, e); }
  }

  @Override
  public String toString(Context cx) { return millis + "ms"; }

  @Override
  public String toString() { return toString(null); }

  @Override
  public boolean equals(Object o) { return o instanceof BRelTime && ((BRelTime)o).millis == millis; }

  @Override
  public int hashCode() { return Long.hashCode(millis); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  private final long millis;
}
