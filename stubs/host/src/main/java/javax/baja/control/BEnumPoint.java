// Stand-in for the host framework (javax.baja.control): an enum control point; its value takes
// the range of its "range" facet.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnumPoint
  extends BControlPoint
  implements BIEnum
{
  public static final Property out = newProperty(Flags.READONLY | Flags.SUMMARY, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.ok), null);
  public BStatusEnum getOut() { return (BStatusEnum)get(out); }
  public void setOut(BStatusEnum v) { set(out, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumPoint.class);

  /** The out value in the point's range. */
  @Override
  public BEnum getEnum() { return (BEnum)outValue(getOut().getValue()); }

  @Override
  BValue outValue(BValue v)
  {
    BObject r = getFacets().get("range");
    if (!(v instanceof BEnum) || !(r instanceof BEnumRange)) return v;
    return BDynamicEnum.make(((BEnum)v).getOrdinal(), (BEnumRange)r);
  }
}
