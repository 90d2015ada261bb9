// Stand-in for the host framework (javax.baja.alarm): a component that raises alarms; the alarm
// service hands acknowledgements of its alarms to its ackAlarm action.
package javax.baja.alarm;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIAlarmSource
  extends BInterface
{
  Type TYPE = Sys.loadType(BIAlarmSource.class);
}
