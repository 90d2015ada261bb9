// Stand-in for the host framework (javax.baja.util): a universally unique id.
package javax.baja.util;

import java.util.UUID;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUuid
  extends BSimple
{
  public static final BUuid DEFAULT = new BUuid(new UUID(0, 0));

  public static BUuid make(String s) { return new BUuid(UUID.fromString(s.trim())); }

  public static BUuid make() { return new BUuid(UUID.randomUUID()); }

  private BUuid(UUID uuid) { this.uuid = uuid; }

  public UUID getUuid() { return uuid; }

  @Override
  public String encodeToString() { return uuid.toString(); }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public boolean equals(Object o) { return o instanceof BUuid && ((BUuid)o).uuid.equals(uuid); }

  @Override
  public int hashCode() { return uuid.hashCode(); }

  @Override
  public String toString() { return uuid.toString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUuid.class);

  private final UUID uuid;
}
