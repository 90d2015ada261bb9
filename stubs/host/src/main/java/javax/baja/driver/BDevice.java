// Stand-in for the host framework (javax.baja.driver): a device of a driver network; it holds the
// device's proxy points and history imports.
package javax.baja.driver;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDevice
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDevice.class);

  /** The network this device is in, or null. */
  public BDeviceNetwork getNetwork()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BDeviceNetwork) return (BDeviceNetwork)p;
    }
    return null;
  }

  public String getTypeDisplayName(Context cx) { return getType().getDisplayName(cx); }
}
