// Stand-in for the host framework (javax.baja.history): the id of a history, "/device/name", or
// the shorthand "^name" that stands for a history of the local device.
package javax.baja.history;

import javax.baja.naming.SyntaxException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BHistoryId
  extends BSimple
{
  public static final BHistoryId NULL = new BHistoryId("", "", false);
  public static final BHistoryId DEFAULT = NULL;

  /** Parses "/device/name" (the leading slash may be left out), "^name" or "" (the null id). */
  public static BHistoryId make(String s)
  {
    if (s == null || s.isEmpty() || s.equals("null")) return NULL;
    if (s.startsWith("^"))
    {
      if (s.length() == 1) throw new SyntaxException("Invalid history id: " + s);
      return new BHistoryId("", s.substring(1), true);
    }
    String body = s.startsWith("/") ? s.substring(1) : s;
    int i = body.indexOf('/');
    if (i <= 0 || i == body.length() - 1 || body.indexOf('/', i + 1) >= 0)
      throw new SyntaxException("Invalid history id: " + s);
    return new BHistoryId(body.substring(0, i), body.substring(i + 1), false);
  }

  public static BHistoryId make(String deviceName, String historyName)
  {
    return new BHistoryId(deviceName, historyName, false);
  }

  private BHistoryId(String deviceName, String historyName, boolean shorthand)
  {
    this.deviceName = deviceName;
    this.historyName = historyName;
    this.shorthand = shorthand;
  }

  public String getDeviceName() { return deviceName; }
  public String getHistoryName() { return historyName; }
  public boolean isNull() { return historyName.isEmpty(); }
  public boolean isShorthand() { return shorthand; }

  /** The full id of a shorthand id on the given device; other ids are returned as they are. */
  public BHistoryId fromShorthand(String deviceName)
  {
    return shorthand ? new BHistoryId(deviceName, historyName, false) : this;
  }

  public boolean equivalent(BHistoryId id)
  {
    return id != null && id.encodeToString().equals(encodeToString());
  }

  @Override
  public String encodeToString()
  {
    if (isNull()) return "";
    return shorthand ? "^" + historyName : "/" + deviceName + "/" + historyName;
  }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public String toString() { return encodeToString(); }

  @Override
  public boolean equals(Object o) { return o instanceof BHistoryId && equivalent((BHistoryId)o); }

  @Override
  public int hashCode() { return encodeToString().hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryId.class);

  private final String deviceName;
  private final String historyName;
  private final boolean shorthand;
}
