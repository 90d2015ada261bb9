// Stand-in for the host framework (javax.baja.control.trigger): a trigger mode that fires every
// interval.
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BIntervalTriggerMode
  extends BTriggerMode
{
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(1), null);
  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public void setInterval(BRelTime v) { set(interval, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalTriggerMode.class);

  public static BIntervalTriggerMode make(BRelTime interval)
  {
    BIntervalTriggerMode m = new BIntervalTriggerMode();
    m.setInterval(interval);
    return m;
  }

  public BIntervalTriggerMode() {}

  @Override
  public BAbsTime getNextTrigger(BAbsTime now)
  {
    return getInterval().getMillis() <= 0 ? BAbsTime.END_OF_TIME : now.add(getInterval());
  }
}
