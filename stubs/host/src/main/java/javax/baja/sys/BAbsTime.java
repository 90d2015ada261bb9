// Stand-in for the host framework (javax.baja.sys): a point in time, in milliseconds since the
// epoch, encoded as ISO 8601.
package javax.baja.sys;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.format.DateTimeParseException;

import javax.baja.data.BIDataValue;
import javax.baja.timezone.BTimeZone;

public final class BAbsTime
  extends BSimple
  implements BIDataValue, Comparable<BAbsTime>
{
  public static final BAbsTime NULL = new BAbsTime(0, ZoneOffset.UTC);
  public static final BAbsTime DEFAULT = NULL;
  public static final BAbsTime END_OF_TIME = new BAbsTime(Long.MAX_VALUE / 4, ZoneOffset.UTC);

  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis(), ZoneId.systemDefault()); }
  public static BAbsTime make() { return now(); }
  public static BAbsTime make(long millis) { return millis == 0 ? NULL : new BAbsTime(millis, ZoneId.systemDefault()); }
  public static BAbsTime make(long millis, BTimeZone tz) { return new BAbsTime(millis, tz.getZoneId()); }

  /** Parses an ISO 8601 date-time, extended ("2021-05-19T20:58:36.265Z") or basic ("20210519T205836.265Z"). */
  public static BAbsTime make(String s)
    throws IOException
  {
    for (DateTimeFormatter f : FORMATS)
    {
      try
      {
        return make(OffsetDateTime.parse(s, f).toInstant().toEpochMilli());
      }
      catch (DateTimeParseException e)
      {
        // try the next form
      }
    }
    throw new IOException("Invalid time: " + s);
  }

  private static final DateTimeFormatter[] FORMATS = {
    DateTimeFormatter.ISO_OFFSET_DATE_TIME,
    new DateTimeFormatterBuilder().appendPattern("yyyyMMdd'T'HHmmss").optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd().appendOffsetId().toFormatter()
  };

  private BAbsTime(long millis, ZoneId zone)
  {
    this.millis = millis;
    this.zone = zone;
  }

  public long getMillis() { return millis; }
  public boolean isNull() { return millis == 0; }
  public BAbsTime add(BRelTime t) { return new BAbsTime(millis + t.getMillis(), zone); }
  public BAbsTime subtract(BRelTime t) { return new BAbsTime(millis - t.getMillis(), zone); }
  public BRelTime delta(BAbsTime t) { return BRelTime.make(t.millis - millis); }
  public boolean isAfter(BAbsTime t) { return millis > t.millis; }
  public boolean isBefore(BAbsTime t) { return millis < t.millis; }
  public BAbsTime nextMonth() { return new BAbsTime(zoned().plusMonths(1).toInstant().toEpochMilli(), zone); }
  public BAbsTime nextDay() { return new BAbsTime(zoned().plusDays(1).toInstant().toEpochMilli(), zone); }
  public int getYear() { return zoned().getYear(); }
  public int getHour() { return zoned().getHour(); }
  public int getMinute() { return zoned().getMinute(); }

  private ZonedDateTime zoned() { return Instant.ofEpochMilli(millis).atZone(zone); }

  @Override
  public int compareTo(BAbsTime o) { return Long.compare(millis, o.millis); }

  @Override
  public String encodeToString() { return zoned().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME); }

  @Override
  public BObject decodeFromString(String s) throws IOException { return make(s); }

  public String toString(BFacets facets) { return encodeToString(); }

  @Override
  public String toString(Context cx) { return encodeToString(); }

  @Override
  public String toString() { return encodeToString(); }

  @Override
  public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime)o).millis == millis; }

  @Override
  public int hashCode() { return Long.hashCode(millis); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  private final long millis;
  private final ZoneId zone;
}
