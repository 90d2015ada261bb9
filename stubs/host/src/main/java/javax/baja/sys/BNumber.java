// Stand-in for the host framework (javax.baja.sys): a numeric value.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public abstract class BNumber
  extends BSimple
  implements BINumeric, BIDataValue
{
  public abstract double getDouble();

  @Override
  public abstract String encodeToString() throws java.io.IOException;
  public int getInt() { return (int)getDouble(); }
  public long getLong() { return (long)getDouble(); }
  public float getFloat() { return (float)getDouble(); }

  @Override
  public double getNumeric() { return getDouble(); }

  /** The number as an instance of one of the numeric types. */
  public static BNumber cast(double v, Type type)
  {
    if (type.is(BInteger.TYPE)) return BInteger.make((int)v);
    if (type.is(BLong.TYPE)) return BLong.make((long)v);
    if (type.is(BFloat.TYPE)) return BFloat.make((float)v);
    return BDouble.make(v);
  }

  @Override
  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((BNumber)o).getDouble() == getDouble(); }

  @Override
  public int hashCode() { return Double.hashCode(getDouble()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumber.class);
}
