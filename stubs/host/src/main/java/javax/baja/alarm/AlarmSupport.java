// Stand-in for the host framework (javax.baja.alarm): raises, returns to normal and acknowledges
// the alarms of one alarm source through the station's alarm service.
package javax.baja.alarm;

import java.util.UUID;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

public class AlarmSupport
{
  public AlarmSupport(BIAlarmSource source, BAlarmSourceInfo info)
  {
    this.source = (BComponent)source;
    this.info = info;
  }

  /** Whether an alarm of this source's class needs an acknowledgement. */
  public boolean isAckRequired(BSourceState state)
  {
    return service().lookupAlarmClass(info.getAlarmClass()).getAckRequired();
  }

  /** Makes a new offnormal alarm record of this source and routes it. */
  public void newOffnormalAlarm(BFacets alarmData)
  {
    BAlarmService svc = service();
    BAlarmClass cls = svc.lookupAlarmClass(info.getAlarmClass());
    BAbsTime now = BAbsTime.now();
    BAlarmRecord r = new BAlarmRecord();
    r.setUuid(BUuid.make(UUID.randomUUID().toString()));
    r.setTimestamp(now);
    r.setLastUpdate(now);
    r.setSource(BOrdList.make(new BOrd[] { sourceOrd() }));
    r.setAlarmClass(info.getAlarmClass());
    r.setPriority(cls.getPriority());
    r.setAckRequired(cls.getAckRequired());
    r.setAckState(cls.getAckRequired() ? BAckState.unacked : BAckState.acked);
    r.setSourceState(BSourceState.offnormal);
    r.setAlarmTransition(BSourceState.offnormal);
    r.setAlarmData(BFacets.make(info.makeAlarmData(BSourceState.offnormal), alarmData));
    svc.routeAlarm(r);
  }

  /** Returns this source's open alarms to normal and routes each changed record. */
  public void toNormal(BFacets alarmData)
  {
    BAlarmService svc = service();
    for (BAlarmRecord r : svc.openAlarms(sourceOrd()))
    {
      BAbsTime now = BAbsTime.now();
      r.setSourceState(BSourceState.normal);
      r.setAlarmTransition(BSourceState.normal);
      r.setNormalTime(now);
      r.setLastUpdate(now);
      r.setAlarmData(BFacets.make(BFacets.make(r.getAlarmData(), info.makeAlarmData(BSourceState.normal)), alarmData));
      svc.routeAlarm(r);
    }
  }

  /**
   * Acknowledges the record of the request's uuid, or, when the request names no known record,
   * every unacked alarm of this source. True if any was acknowledged.
   */
  public boolean ackAlarm(BAlarmRecord ackRequest)
  {
    return service().acknowledge(ackRequest, sourceOrd());
  }

  private BOrd sourceOrd()
  {
    BOrd ord = source.getNavOrd();
    return ord == null ? BOrd.NULL : ord;
  }

  private static BAlarmService service()
  {
    return (BAlarmService)Sys.getService(BAlarmService.TYPE);
  }

  private final BComponent source;
  private final BAlarmSourceInfo info;
}
