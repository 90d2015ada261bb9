// Stand-in for the host framework (javax.baja.control.trigger): a trigger mode that fires once a
// day at a time of day, on the chosen days of the week, delayed by a random part of randomization.
package javax.baja.control.trigger;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.ThreadLocalRandom;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

public class BDailyTriggerMode
  extends BTriggerMode
{
  private static final int ALL_DAYS = 0x7f;

  public static final Property time = newProperty(0, BTime.DEFAULT, null);
  public BTime getTime() { return (BTime)get(time); }
  public void setTime(BTime v) { set(time, v, null); }

  /** Days to fire on: bit 0 Sunday .. bit 6 Saturday. */
  public static final Property daysOfWeek = newProperty(0, ALL_DAYS, null);
  public int getDaysOfWeek() { return getInt(daysOfWeek); }
  public void setDaysOfWeek(int v) { setInt(daysOfWeek, v, null); }

  public static final Property randomization = newProperty(0, BRelTime.DEFAULT, null);
  public BRelTime getRandomization() { return (BRelTime)get(randomization); }
  public void setRandomization(BRelTime v) { set(randomization, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDailyTriggerMode.class);

  /** Fires at the time of day on the given days (sunday only or every day). */
  public static BDailyTriggerMode make(BTime t, BDaysOfWeekBits days, BRelTime random)
  {
    BDailyTriggerMode m = new BDailyTriggerMode();
    m.setTime(t);
    m.setDaysOfWeek(days != null && days.equals(BDaysOfWeekBits.sunday) ? 1 : ALL_DAYS);
    m.setRandomization(random);
    return m;
  }

  public BDailyTriggerMode() {}

  @Override
  public BAbsTime getNextTrigger(BAbsTime now)
  {
    ZoneId zone = ZoneId.systemDefault();
    ZonedDateTime from = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(now.getMillis()), zone);
    BTime t = getTime();
    for (int d = 0; d <= 7; d++)
    {
      LocalDate day = from.toLocalDate().plusDays(d);
      ZonedDateTime at = day.atTime(t.getHour(), t.getMinute(), t.getSecond()).atZone(zone);
      int bit = 1 << (at.getDayOfWeek().getValue() % 7);
      if (at.isAfter(from) && (getDaysOfWeek() & bit) != 0)
      {
        long random = getRandomization().getMillis();
        long delay = random > 0 ? ThreadLocalRandom.current().nextLong(random) : 0;
        return BAbsTime.make(at.toInstant().toEpochMilli() + delay);
      }
    }
    return BAbsTime.END_OF_TIME;
  }

}
