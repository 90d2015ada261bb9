// Stand-in for the host framework (javax.baja.control): a number with its status.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDouble;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusNumeric
  extends BStatusValue
  implements BINumeric
{
  public static final Property value = newProperty(0, 0d, null);
  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusNumeric.class);

  public BStatusNumeric() {}

  public BStatusNumeric(double v) { setValue(v); }

  public BStatusNumeric(double v, BStatus s)
  {
    setValue(v);
    setStatus(s);
  }

  @Override
  public double getNumeric() { return getValue(); }

  @Override
  public BDouble getValueValue() { return (BDouble)get(value); }
}
