// Stand-in for the host framework (javax.baja.alarm): an alarm class. The alarm service routes
// each record of the class to it, and it fires the record on its alarm topic: links carry it to
// the routeAlarm action of each linked recipient.
package javax.baja.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class BAlarmClass
  extends BComponent
{
  public static final Property ackRequired = newProperty(0, true, null);
  public static final Property priority = newProperty(0, 255, null);
  public static final Topic alarm = newTopic(0, null);

  public boolean getAckRequired() { return getBoolean(ackRequired); }
  public void setAckRequired(boolean v) { setBoolean(ackRequired, v, null); }
  public int getPriority() { return getInt(priority); }
  public void setPriority(int v) { setInt(priority, v, null); }
  public void fireAlarm(BAlarmRecord v) { fire(alarm, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClass.class);

  public BAlarmClass() {}
}
