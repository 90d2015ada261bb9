// Stand-in for the host framework (javax.baja.alarm): the alarm service. It keeps the alarm
// records in memory, routes each new or changed record through its alarm class to the recipients
// linked to that class, and acknowledges alarms.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAlarmService
  extends BAbstractService
{
  public static final Property defaultAlarmClass = newProperty(0, new BAlarmClass(), null);

  public BAlarmClass getDefaultAlarmClass() { return (BAlarmClass)get(defaultAlarmClass); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmService.class);

  public BAlarmService() {}

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public AlarmDatabase getAlarmDb() { return db; }

  /** The alarm class of this name under the service; the default class when there is none. */
  public BAlarmClass lookupAlarmClass(String name)
  {
    for (BAlarmClass c : descendants(BAlarmClass.class))
    {
      if (c.getName().equals(name)) return c;
    }
    return getDefaultAlarmClass();
  }

  /** Stores the record (a new uuid if it has none yet) and fires it on its alarm class. */
  public void routeAlarm(BAlarmRecord record)
  {
    if (AlarmDatabase.same(record.getUuid(), BAlarmRecord.nullUuid()))
      record.setUuid(BUuid.make(java.util.UUID.randomUUID().toString()));
    db.put(record);
    log.fine(() -> "Routing alarm " + record.getUuid() + " of class " + record.getAlarmClass());
    try
    {
      lookupAlarmClass(record.getAlarmClass()).fireAlarm((BAlarmRecord)record.newCopy());
    }
    catch (RuntimeException e)
    {
      log.log(Level.WARNING, "Cannot route alarm " + record.getUuid(), e);
    }
  }

  /**
   * Acknowledges the alarm with this uuid for a user (and, if asked, the other unacked alarms of
   * its source): each ack request goes to the source's ackAlarm action, or is applied here when
   * the source has none. False when the alarm is unknown or an ack was refused.
   */
  public boolean ackAlarm(BUuid uuid, String user, boolean sameSource)
  {
    BAlarmRecord rec = db.get(uuid);
    if (rec == null) return false;
    List<BAlarmRecord> targets = new ArrayList<>();
    targets.add(rec);
    if (sameSource)
    {
      BOrd src = rec.sourceOrd();
      targets.addAll(db.select(r -> !r.isAcknowledged() && r.sourceOrd().equals(src) && !AlarmDatabase.same(r.getUuid(), uuid)));
    }
    boolean ok = true;
    for (BAlarmRecord r : targets)
    {
      if (r.isAcknowledged()) continue;
      r.setUser(user == null ? "" : user);
      ok &= ackRequest(r);
    }
    return ok;
  }

  private boolean ackRequest(BAlarmRecord request)
  {
    BObject src = null;
    try { src = request.sourceOrd().get(); }
    catch (RuntimeException e) { log.fine(() -> "Alarm source not found: " + request.sourceOrd()); }
    Action ack = src instanceof BIAlarmSource && src instanceof BComponent ? ((BComponent)src).getAction("ackAlarm") : null;
    if (ack == null) return acknowledge(request, null);
    BValue r = ((BComponent)src).invoke(ack, request, null);
    return r == null || (r instanceof BBoolean && ((BBoolean)r).getBoolean());
  }

  /**
   * Acknowledges the record of the request's uuid; when there is none, every unacked record of
   * the source. Each acknowledged record is stored and routed. True if any was acknowledged.
   */
  boolean acknowledge(BAlarmRecord request, BOrd source)
  {
    List<BAlarmRecord> recs = new ArrayList<>();
    BAlarmRecord rec = db.get(request.getUuid());
    if (rec != null) recs.add(rec);
    else if (source != null) recs.addAll(db.select(r -> !r.isAcknowledged() && r.sourceOrd().equals(source)));
    boolean any = false;
    for (BAlarmRecord r : recs)
    {
      if (r.isAcknowledged()) { any = true; continue; }
      BAbsTime now = BAbsTime.now();
      r.setAckState(BAckState.acked);
      r.setAckTime(now);
      r.setUser(request.getUser());
      r.setLastUpdate(now);
      routeAlarm(r);
      any = true;
    }
    return any;
  }

  /** The records of a source that have not returned to normal. */
  List<BAlarmRecord> openAlarms(BOrd source)
  {
    return db.select(r -> !BSourceState.normal.equals(r.getSourceState()) && r.sourceOrd().equals(source));
  }

  private static final Logger log = Logger.getLogger("alarm");
  private final AlarmDatabase db = new AlarmDatabase();
}
