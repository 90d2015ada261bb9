// Stand-in for the host framework (javax.baja.timezone): a time zone.
package javax.baja.timezone;

import java.time.ZoneId;
import java.time.ZoneOffset;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTimeZone
  extends BSimple
{
  public static final BTimeZone UTC = new BTimeZone(ZoneOffset.UTC);
  public static final BTimeZone DEFAULT = UTC;

  public static BTimeZone getLocal() { return new BTimeZone(ZoneId.systemDefault()); }

  private BTimeZone(ZoneId zone) { this.zone = zone; }

  public ZoneId getZoneId() { return zone; }

  @Override
  public String encodeToString() { return zone.getId(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeZone.class);

  private final ZoneId zone;
}
