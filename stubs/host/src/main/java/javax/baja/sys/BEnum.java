// Stand-in for the host framework (javax.baja.sys): an enum value: an ordinal with a tag, in a
// range.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public abstract class BEnum
  extends BSimple
  implements BIEnum, BIDataValue
{
  public abstract int getOrdinal();
  public abstract String getTag();
  public abstract BEnumRange getRange();

  public String getDisplayTag(Context cx) { return getRange().getDisplayTag(getOrdinal(), cx); }

  @Override
  public BEnum getEnum() { return this; }

  @Override
  public String encodeToString() { return getTag(); }

  @Override
  public String toString(Context cx) { return getDisplayTag(cx); }

  @Override
  public String toString() { return getTag(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnum.class);
}
