// Stand-in for the host framework (javax.baja.sys): the value of a marker tag.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public final class BMarker
  extends BSimple
  implements BIDataValue
{
  public static final BMarker MARKER = new BMarker();
  public static final BMarker DEFAULT = MARKER;

  private BMarker() {}

  @Override
  public String encodeToString() { return "M"; }

  @Override
  public String toString() { return "M"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMarker.class);
}
