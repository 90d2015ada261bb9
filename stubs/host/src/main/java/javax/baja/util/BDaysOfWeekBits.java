// Stand-in for the host framework (javax.baja.util): a set of days of the week, one bit a day
// (bit 0 Sunday ... bit 6 Saturday).
package javax.baja.util;

import java.time.DayOfWeek;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDaysOfWeekBits
  extends BSimple
{
  public static final BDaysOfWeekBits sunday = new BDaysOfWeekBits(0x01);
  public static final BDaysOfWeekBits monday = new BDaysOfWeekBits(0x02);
  public static final BDaysOfWeekBits tuesday = new BDaysOfWeekBits(0x04);
  public static final BDaysOfWeekBits wednesday = new BDaysOfWeekBits(0x08);
  public static final BDaysOfWeekBits thursday = new BDaysOfWeekBits(0x10);
  public static final BDaysOfWeekBits friday = new BDaysOfWeekBits(0x20);
  public static final BDaysOfWeekBits saturday = new BDaysOfWeekBits(0x40);
  public static final BDaysOfWeekBits ALL = new BDaysOfWeekBits(0x7f);
  public static final BDaysOfWeekBits DEFAULT = ALL;

  public static BDaysOfWeekBits make(int bits) { return new BDaysOfWeekBits(bits & 0x7f); }

  private BDaysOfWeekBits(int bits) { this.bits = bits; }

  public int getBits() { return bits; }

  public boolean includes(DayOfWeek day) { return (bits & (1 << (day.getValue() % 7))) != 0; }

  @Override
  public String encodeToString() { return Integer.toHexString(bits); }

  @Override
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s, 16)); }

  @Override
  public boolean equals(Object o) { return o instanceof BDaysOfWeekBits && ((BDaysOfWeekBits)o).bits == bits; }

  @Override
  public int hashCode() { return bits; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaysOfWeekBits.class);

  private final int bits;
}
