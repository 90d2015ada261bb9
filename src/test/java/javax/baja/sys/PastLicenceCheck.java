package javax.baja.sys;

import java.io.File;

/**
 * Test code only: starts a station the way Sys.startStation does, from past the point where the
 * host runs each service's licence check, so that tests and tries drive the components behind it.
 */
public final class PastLicenceCheck
{
  private PastLicenceCheck() {}

  public static void startStation(BStation s, File home)
  {
    Sys.station = s;
    Sys.stationHome = home;
    home.mkdirs();
    s.mount(null, null, s);
    for (BAbstractService service : s.descendants(BAbstractService.class))
    {
      service.fwCall(15, null, null, null, null);
    }
    s.start0();
    s.activateLinks();
    Sys.stationStarted = true;
    for (BComponent c : s.descendants(BComponent.class))
    {
      c.fwStationStarted();
    }
  }
}
