// Stand-in for the host framework (javax.baja.control): the converter a conversion link uses to
// write a plain value (number, boolean, enum, string) into a control point's status value input;
// the result has status ok.
package javax.baja.control;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BConverter;

@NiagaraType(agent = @AgentOn(types = "baja:ConversionLink"))
public class BStatusValueConverter
  extends BConverter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusValueConverter.class);

  public BStatusValueConverter() {}

  @Override
  public boolean canConvert(Type from, Type to)
  {
    if (!to.is(BStatusNumeric.TYPE) && !to.is(BStatusBoolean.TYPE) && !to.is(BStatusEnum.TYPE) && !to.is(BStatusString.TYPE)) return false;
    return from.is(BNumber.TYPE) || from.is(BBoolean.TYPE) || from.is(BEnum.TYPE) || from.is(BString.TYPE)
      || from.is(BStatusValue.TYPE);
  }

  /** A value that does not convert leaves the input as it is. */
  @Override
  public BObject convert(BObject from, BObject to, Context cx)
  {
    try
    {
      return convert0(from, to, cx);
    }
    catch (RuntimeException e)
    {
      return to;
    }
  }

  private BObject convert0(BObject from, BObject to, Context cx)
  {
    if (from instanceof BStatusValue)
    {
      if (to == null || from.getType() == to.getType()) return from;
      BObject v = convert0(((BStatusValue)from).getValueValue(), to, cx);
      if (v instanceof BStatusValue) ((BStatusValue)v).setStatus(((BStatusValue)from).getStatus());
      return v;
    }
    if (to instanceof BStatusNumeric) return new BStatusNumeric(number(from), BStatus.ok);
    if (to instanceof BStatusBoolean) return new BStatusBoolean(bool(from), BStatus.ok);
    if (to instanceof BStatusEnum) return new BStatusEnum(toEnum(from, ((BStatusEnum)to).getValue().getRange()), BStatus.ok);
    if (to instanceof BStatusString) return new BStatusString(text(from), BStatus.ok);
    return from;
  }

  private static double number(BObject v)
  {
    if (v instanceof BNumber) return ((BNumber)v).getDouble();
    if (v instanceof BBoolean) return ((BBoolean)v).getBoolean() ? 1 : 0;
    if (v instanceof BEnum) return ((BEnum)v).getOrdinal();
    return Double.parseDouble(text(v).trim());
  }

  private static boolean bool(BObject v)
  {
    if (v instanceof BBoolean) return ((BBoolean)v).getBoolean();
    if (v instanceof BNumber) return ((BNumber)v).getDouble() != 0;
    if (v instanceof BEnum) return ((BEnum)v).getOrdinal() != 0;
    String s = text(v).trim();
    return s.equalsIgnoreCase("true") || s.equals("1");
  }

  private static BEnum toEnum(BObject v, BEnumRange range)
  {
    if (v instanceof BEnum) return BDynamicEnum.make(((BEnum)v).getOrdinal(), range);
    if (v instanceof BString && range.isTag(text(v))) return range.get(text(v));
    return BDynamicEnum.make((int)number(v), range);
  }

  private static String text(BObject v)
  {
    return v instanceof BEnum ? ((BEnum)v).getTag() : v.toString();
  }
}
