// Stand-in for the host framework (javax.baja.sys): a time of day.
package javax.baja.sys;

public final class BTime
  extends BSimple
{
  public static final BTime DEFAULT = new BTime(0, 0, 0);

  public static BTime make(int hour, int minute, int second) { return new BTime(hour, minute, second); }

  private BTime(int hour, int minute, int second)
  {
    this.hour = hour;
    this.minute = minute;
    this.second = second;
  }

  public int getHour() { return hour; }
  public int getMinute() { return minute; }
  public int getSecond() { return second; }
  public long getTimeOfDayMillis() { return ((hour * 60L + minute) * 60L + second) * 1000L; }

  @Override
  public String encodeToString() { return String.format("%02d:%02d:%02d", hour, minute, second); }

  @Override
  public boolean equals(Object o) { return o instanceof BTime && ((BTime)o).getTimeOfDayMillis() == getTimeOfDayMillis(); }

  @Override
  public int hashCode() { return Long.hashCode(getTimeOfDayMillis()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTime.class);

  private final int hour;
  private final int minute;
  private final int second;
}
