// Stand-in for the host framework (javax.baja.bacnet.point): the points folder of a BACnet device;
// point discovery lists the control points the device holds.
package javax.baja.bacnet.point;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.bacnet.job.BBacnetDiscoverPointsJob;

public class BBacnetPointDeviceExt
  extends BPointDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetPointDeviceExt.class);

  /** Submits a point discovery job for the device; its ord, or null when it could not be submitted. */
  public BOrd doSubmitPointDiscoveryJob(BValue arg)
  {
    if (!(getDevice() instanceof BBacnetDevice)) return null;
    try
    {
      BBacnetDiscoverPointsJob job = new BBacnetDiscoverPointsJob((BBacnetDevice)getDevice());
      return job.submit(null);
    }
    catch (RuntimeException e)
    {
      log.log(Level.INFO, "Cannot submit the point discovery job of " + getDevice().getName(), e);
      return null;
    }
  }

  private static final Logger log = Logger.getLogger("bacnet.discovery");
}
