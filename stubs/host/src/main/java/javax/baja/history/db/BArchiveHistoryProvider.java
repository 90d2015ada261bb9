// Stand-in for the host framework (javax.baja.history.db): a provider of archived records that
// the history database asks for the time ranges it does not hold. This base holds none.
package javax.baja.history.db;

import java.util.Optional;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BArchiveHistoryProvider
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property maxArchiveResultsPerQuery = newProperty(0, 1000, null);
  public int getMaxArchiveResultsPerQuery() { return getInt(maxArchiveResultsPerQuery); }
  public void setMaxArchiveResultsPerQuery(int v) { setInt(maxArchiveResultsPerQuery, v, null); }

  public BArchiveHistoryProvider() {}

  public boolean isOperational()
  {
    BStatus s = getStatus();
    return isRunning() && getEnabled() && !s.isFault() && !s.isDisabled();
  }

  /** Whether the provider may hold records of the history; the database asks only those that may. */
  public boolean isLikelyToContainArchivedHistory(BHistoryConfig historyConfig, Context context)
  {
    return false;
  }

  /** The archived records of the history from start to end, or empty when it has none. */
  protected Optional<Cursor<BHistoryRecord>> doTimeQuery(
    BHistoryConfig historyConfig, BAbsTime startTime, BAbsTime endTime, boolean descending, int limit, Context context)
  {
    return Optional.empty();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BArchiveHistoryProvider.class);
}
