// Stand-in for the host framework (javax.baja.control.trigger): when a time trigger fires next.
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BTriggerMode
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTriggerMode.class);

  /** The next time after now to fire, or BAbsTime.END_OF_TIME for never. */
  public abstract BAbsTime getNextTrigger(BAbsTime now);
}
