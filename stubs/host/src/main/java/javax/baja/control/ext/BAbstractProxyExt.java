// Stand-in for the host framework (javax.baja.control.ext): the extension of a control point that
// ties it to where its value comes from (a driver's device for proxy points).
package javax.baja.control.ext;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractProxyExt
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractProxyExt.class);

  /** The point this extension belongs to, or null. */
  public BControlPoint getParentPoint()
  {
    return getParent() instanceof BControlPoint ? (BControlPoint)getParent() : null;
  }

  /** Makes sure the extension's slots are loaded before they are read; here they always are. */
  public void loadSlots() {}
}
