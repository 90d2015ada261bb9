// The start: the station tree the jobs use, built as a user would add it.
package example;

import javax.baja.alarm.BAlarmService;
import javax.baja.backup.BBackupService;
import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.event.BEventService;
import javax.baja.history.BHistoryService;
import javax.baja.history.ext.BCovHistoryExt;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.units.BUnit;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;
import javax.baja.util.BServiceContainer;
import javax.baja.web.BWebService;

import com.tridium.authn.BAuthenticationService;
import com.tridium.clUtils.BStationModelDiscoveryService;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraProxyExt;

public final class StationBuilder
{
  private StationBuilder() {}

  /** A new station with the host services and the components the jobs need; not started. */
  public static BStation build()
  {
    BStation station = new BStation();
    BServiceContainer services = new BServiceContainer();
    station.add("Services", services);
    services.add("JobService", new BJobService());
    services.add("UserService", new BUserService());
    services.add("AuthenticationService", new BAuthenticationService());
    BWebService web = new BWebService();
    web.getHttpsPort().setPublicServerPort(Integer.getInteger("station.webPort", 0));
    services.add("WebService", web);
    services.add("TagDictionaryService", new BTagDictionaryService());
    services.add("AlarmService", new BAlarmService());
    services.add("HistoryService", new BHistoryService());
    services.add("EventService", new BEventService());
    services.add("BackupService", new BBackupService());
    services.add("ModelDiscoveryService", new BStationModelDiscoveryService());
    services.add("CloudConnectionService", new BCloudConnectionService());

    BFolder drivers = new BFolder();
    station.add("Drivers", drivers);
    drivers.add("BacnetNetwork", bacnetNetwork());
    drivers.add("NiagaraNetwork", niagaraNetwork());

    BFolder points = new BFolder();
    station.add("Points", points);
    points.add("SupplyTemp", withHistory(numeric(21.5, "celsius")));
    points.add("FanEnable", withHistory(new BBooleanWritable()));
    BEnumWritable mode = new BEnumWritable();
    mode.setFacets(BFacets.make(BFacets.RANGE, BEnumRange.make(new String[] { "off", "auto", "manual" })));
    points.add("Mode", mode);
    return station;
  }

  private static BBacnetNetwork bacnetNetwork()
  {
    BBacnetNetwork network = new BBacnetNetwork();
    BBacnetDevice device = new BBacnetDevice();
    device.setObjectId(BBacnetObjectIdentifier.make(BBacnetObjectIdentifier.DEVICE, 100));
    network.add("AhuController", device);
    BNumericWritable zoneTemp = numeric(22.0, "celsius");
    BBacnetProxyExt ext = new BBacnetProxyExt();
    ext.setObjectId(BBacnetObjectIdentifier.make(2, 1)); // analog value 1
    zoneTemp.setProxyExt(ext);
    device.getPoints().add("ZoneTemp", withHistory(zoneTemp));
    return network;
  }

  /** A remote station: its "remote" folder stands for the other station's points. */
  private static BNiagaraNetwork niagaraNetwork()
  {
    BNiagaraNetwork network = new BNiagaraNetwork();
    BNiagaraStation remote = new BNiagaraStation();
    remote.setAddress(BOrd.make("ip:127.0.0.1"));
    network.add("RemoteStation", remote);
    BFolder remotePoints = new BFolder();
    remotePoints.add("OutsideAir", numeric(8.0, "celsius"));
    remote.add("remote", remotePoints);
    BNumericWritable proxy = numeric(8.0, "celsius");
    BNiagaraProxyExt ext = new BNiagaraProxyExt();
    ext.setPointId("slot:/remote/OutsideAir");
    proxy.setProxyExt(ext);
    remote.getPoints().add("OutsideAir", proxy);
    return network;
  }

  private static BNumericWritable numeric(double fallback, String unit)
  {
    BNumericWritable p = new BNumericWritable();
    p.setFacets(BFacets.make(BFacets.UNITS, BUnit.getUnit(unit)));
    p.setFallback(new javax.baja.control.BStatusNumeric(fallback));
    return p;
  }

  private static <T extends BControlPoint> T withHistory(T point)
  {
    point.add("history", new BCovHistoryExt());
    return point;
  }
}
