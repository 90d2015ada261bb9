package cloud;

import java.io.File;

import javax.baja.sys.BStation;

import com.tridium.cloudLink.BCloudConnectionService;

import example.CloudTryStation;
import example.StationBuilder;
import example.TryStation;

/**
 * Test code only: the start's station on a platform with its cloud hosts pointed at a running
 * cloud stand-in, built so that a test can add to it before it starts (as TryStation.start, past
 * the licence check, under the host's security manager, trusting the stand-in's CA).
 */
public final class CloudStation
{
  private CloudStation() {}

  /** The cloud connection service of a new start's station on the platform (settings cloud.endpoints and cloud.platform); not started. */
  public static BCloudConnectionService build(CloudStandIn cloud, String platform)
  {
    System.setProperty("cloud.endpoints", cloud.getEndpointsFile().getPath());
    System.setProperty("cloud.platform", platform);
    BStation station = StationBuilder.build();
    return (BCloudConnectionService)station.get("Services").asComplex().get("CloudConnectionService");
  }

  /** Starts the station of ccs as TryStation.start does. */
  public static void start(BCloudConnectionService ccs, File home) throws Exception
  {
    TryStation.start((BStation)ccs.getParent().getParent(), home);
  }

  /** Stops the station and the security manager, and clears the settings. */
  public static void stop()
  {
    CloudTryStation.stop();
    System.clearProperty("cloud.platform");
  }
}
