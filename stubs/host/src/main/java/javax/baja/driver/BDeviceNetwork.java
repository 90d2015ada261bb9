// Stand-in for the host framework (javax.baja.driver): a driver network; it holds devices (directly
// or in folders).
package javax.baja.driver;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDeviceNetwork
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetwork.class);

  /** The devices of this network, in tree order. */
  public BDevice[] getDevices()
  {
    List<BDevice> out = new ArrayList<>();
    collect(this, out);
    return out.toArray(new BDevice[0]);
  }

  private static void collect(BComponent c, List<BDevice> out)
  {
    for (BComponent k : c.getChildComponents())
    {
      if (k instanceof BDevice) out.add((BDevice)k);
      else collect(k, out);
    }
  }

  public String getTypeDisplayName(Context cx) { return getType().getDisplayName(cx); }
}
