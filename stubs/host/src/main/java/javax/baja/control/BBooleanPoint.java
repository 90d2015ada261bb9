// Stand-in for the host framework (javax.baja.control): a boolean control point.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Boolean point whose out starts false with ok status; getBoolean reads it.
 */
public class BBooleanPoint
  extends BControlPoint
  implements BIBoolean
{
  public static final Property out = newProperty(Flags.READONLY | Flags.SUMMARY, new BStatusBoolean(false, BStatus.ok), null);
  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }
  public void setOut(BStatusBoolean v) { set(out, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanPoint.class);

  @Override
  public boolean getBoolean() { return getOut().getValue(); }
}
