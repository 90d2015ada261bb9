// Stand-in for the host framework (com.tridium.alarm.ack): acknowledges alarms by uuid through
// the alarm service and counts the acknowledgements that failed.
package com.tridium.alarm.ack;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAlarmAcknowledger
  extends BStruct
{
  public static final Property ackAlarmsFromSameSource = newProperty(0, true, null);
  public static final Property totalAlarmAckedFailures = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);

  public boolean getAckAlarmsFromSameSource() { return getBoolean(ackAlarmsFromSameSource); }
  public void setAckAlarmsFromSameSource(boolean v) { setBoolean(ackAlarmsFromSameSource, v, null); }
  public int getTotalAlarmAckedFailures() { return getInt(totalAlarmAckedFailures); }
  public void setTotalAlarmAckedFailures(int v) { setInt(totalAlarmAckedFailures, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmAcknowledger.class);

  public BAlarmAcknowledger() {}

  /** Acknowledges the alarm for the user; a failure adds one to totalAlarmAckedFailures. */
  public void ackAlarm(BUuid uuid, String user)
  {
    boolean ok;
    try
    {
      BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      ok = service.ackAlarm(uuid, user, getAckAlarmsFromSameSource());
    }
    catch (RuntimeException e)
    {
      log.log(Level.WARNING, "Cannot acknowledge alarm " + uuid, e);
      ok = false;
    }
    if (!ok)
    {
      synchronized (this) { setTotalAlarmAckedFailures(getTotalAlarmAckedFailures() + 1); }
    }
  }

  private static final Logger log = Logger.getLogger("alarm.ack");
}
