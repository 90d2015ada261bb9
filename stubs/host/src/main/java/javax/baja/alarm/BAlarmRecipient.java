// Stand-in for the host framework (javax.baja.alarm): a component that receives alarm records:
// links from alarm classes' alarm topic invoke its routeAlarm action, which hands the record to
// handleAlarm.
package javax.baja.alarm;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAlarmRecipient
  extends BComponent
{
  public static final Action routeAlarm = newAction(0, new BAlarmRecord(), null);

  public void routeAlarm(BAlarmRecord v) { invoke(routeAlarm, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecipient.class);

  public void doRouteAlarm(BAlarmRecord record) { handleAlarm(record); }

  /** Takes one alarm record routed to this recipient. */
  public abstract void handleAlarm(BAlarmRecord record);
}
