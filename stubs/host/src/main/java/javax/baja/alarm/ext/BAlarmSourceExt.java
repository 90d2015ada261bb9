// Stand-in for the host framework (javax.baja.alarm.ext): the alarm extension of a control point.
package javax.baja.alarm.ext;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmSourceExt
  extends BComponent
{
  public BAlarmSourceExt() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceExt.class);

  /** The point this extension belongs to, or null. */
  public BControlPoint getParentPoint()
  {
    Object p = getParent();
    return p instanceof BControlPoint ? (BControlPoint)p : null;
  }
}
