// Stand-in for the host framework (javax.baja.control.trigger): a trigger mode that never fires by
// itself (the work runs only when invoked).
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BManualTriggerMode
  extends BTriggerMode
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BManualTriggerMode.class);

  public static BManualTriggerMode make() { return new BManualTriggerMode(); }

  public BManualTriggerMode() {}

  @Override
  public BAbsTime getNextTrigger(BAbsTime now) { return BAbsTime.END_OF_TIME; }
}
