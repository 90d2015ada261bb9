package example;

import java.io.File;

import javax.baja.sys.BStation;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;

/**
 * Test code only: the start's station and console, started from past the licence check, so that
 * each job can be tried by hand as a user would (README "Trying the jobs"). With
 * -Dcloud.endpoints=target/cloud/endpoints.properties its cloud parts point at the cloud stand-in.
 */
public final class TryStation
{
  private TryStation() {}

  public static void main(String[] args) throws Exception
  {
    File home = new File(System.getProperty("station.home", "target/try-station"));
    start(home);
    System.out.println("Station started past the licence check in " + home.getAbsolutePath());
    new Console(System.out).run();
    Sys.stopStation();
    System.exit(0);
  }

  /**
   * Starts the start's station past the licence check under the host's security manager; with
   * cloud endpoints its trust store then takes the cloud's certificate, as Main does.
   */
  public static BStation start(File home) throws Exception
  {
    return start(StationBuilder.build(), home);
  }

  /** Starts a station built by StationBuilder (perhaps added to) the same way. */
  public static BStation start(BStation station, File home) throws Exception
  {
    Main.installSecurityManager();
    PastLicenceCheck.startStation(station, home);
    StationBuilder.trustCloud();
    return station;
  }
}
