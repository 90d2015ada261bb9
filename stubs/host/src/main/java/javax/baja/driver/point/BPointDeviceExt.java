// Stand-in for the host framework (javax.baja.driver.point): the folder of a device that holds its
// proxy points.
package javax.baja.driver.point;

import javax.baja.driver.BDevice;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPointDeviceExt
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointDeviceExt.class);

  public BDevice getDevice() { return getParent() instanceof BDevice ? (BDevice)getParent() : null; }
}
