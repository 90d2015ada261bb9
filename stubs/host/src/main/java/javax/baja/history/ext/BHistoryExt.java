// Stand-in for the host framework (javax.baja.history.ext): an extension of a control point that
// collects the point's value and status into its history. At its start it makes the history
// (id "/station/point" unless configured) in the history service's database; subclasses decide
// when a record is taken.
package javax.baja.history.ext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

public abstract class BHistoryExt
  extends BComponent
  implements BIHistorySource
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property historyConfig = newProperty(0, new BHistoryConfig(), null);
  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get(historyConfig); }
  public void setHistoryConfig(BHistoryConfig v) { set(historyConfig, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryExt.class);

  /** The control point this extension sits on, or null. */
  public BControlPoint getParentPoint()
  {
    return getParent() instanceof BControlPoint ? (BControlPoint)getParent() : null;
  }

  @Override
  public void started() throws Exception
  {
    openHistory();
  }

  /** A change of the configured capacity reaches the history in the database. */
  @Override
  public void changed(Property p, Context cx)
  {
    if (p == historyConfig && history != null) history.getConfig().setCapacity(getHistoryConfig().getCapacity());
  }

  /** Takes one record of the point's value and status now. */
  protected void takeRecord()
  {
    BControlPoint point = getParentPoint();
    if (!getEnabled() || point == null || history == null) return;
    BStatusValue out = point.getOutStatusValue();
    BTrendRecord r = (BTrendRecord)history.getRecordType().getInstance();
    r.setTimestamp(BAbsTime.now());
    r.setStatus(out.getStatus());
    r.set(r.getValueProperty(), recordValue(out.getValueValue(), r));
    try (HistoryDatabaseConnection conn = service().getDatabase().getDbConnection(null))
    {
      conn.append(history, r);
    }
  }

  /** The newest record of the history, or null. */
  protected BHistoryRecord getLastRecord()
  {
    if (history == null) return null;
    try (HistoryDatabaseConnection conn = service().getDatabase().getDbConnection(null))
    {
      return conn.getLastRecord(history);
    }
  }

  /** Fills in the config from the point and makes the history in the database. */
  private void openHistory()
  {
    BControlPoint point = getParentPoint();
    BHistoryService svc = service();
    if (point == null || svc == null)
    {
      log.warning("History extension " + getSlotPath() + " needs a parent point and a history service");
      return;
    }
    try
    {
      BHistoryConfig cfg = getHistoryConfig();
      BHistoryId id = cfg.getId();
      String station = Sys.getStation().getStationName();
      // A null id becomes /station/pointName, built directly from the point's name, where the
      // framework's extension builds its history name from a format pattern.
      if (id.isNull()) id = BHistoryId.make(station, point.getName());
      cfg.setId(id.fromShorthand(station));
      if (cfg.getHistoryName().isEmpty()) cfg.setHistoryName(cfg.getId().getHistoryName());
      cfg.setSource(BOrdList.make(getNavOrd()));
      BOrd handle = getHandleOrd();
      cfg.setSourceHandle(handle == null ? "" : handle.toString());
      // Unlike the framework, where each extension subclass is tied to one record type, an unset
      // record type is chosen here from the point's current out value, so a null or unmatched
      // value gives string records.
      if (cfg.getRecordType().isNull())
        cfg.setRecordType(recordType(point.getOutStatusValue().getValueValue()).getTypeSpec());
      cfg.setTimeZone(BTimeZone.getLocal());
      cfg.setValueFacets(point.getFacets());
      try (HistoryDatabaseConnection conn = svc.getDatabase().getDbConnection(null))
      {
        history = conn.createHistory(cfg);
      }
    }
    catch (RuntimeException e)
    {
      log.log(Level.WARNING, "Cannot open the history of " + getSlotPath(), e);
    }
  }

  private static BHistoryService service()
  {
    return (BHistoryService)Sys.findService(BHistoryService.TYPE).orElse(null);
  }

  private static Type recordType(BValue v)
  {
    if (v instanceof BINumeric) return BNumericTrendRecord.TYPE;
    if (v instanceof BIBoolean) return BBooleanTrendRecord.TYPE;
    if (v instanceof BIEnum) return BEnumTrendRecord.TYPE;
    return BStringTrendRecord.TYPE;
  }

  private static BValue recordValue(BValue v, BTrendRecord r)
  {
    if (r instanceof BNumericTrendRecord)
      return BDouble.make(v instanceof BINumeric ? ((BINumeric)v).getNumeric() : Double.NaN);
    if (r instanceof BBooleanTrendRecord)
      return BBoolean.make(v instanceof BIBoolean && ((BIBoolean)v).getBoolean());
    if (r instanceof BEnumTrendRecord)
    {
      if (!(v instanceof BIEnum)) return BDynamicEnum.DEFAULT;
      BEnum e = ((BIEnum)v).getEnum();
      return BDynamicEnum.make(e.getOrdinal(), e.getRange());
    }
    return BString.make(v == null ? "" : v.toString());
  }

  private static final Logger log = Logger.getLogger("history.ext");
  private volatile BIHistory history;
}
