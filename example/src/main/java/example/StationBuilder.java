// The start: the station tree the jobs use, built as a user would add it.
package example;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecipient;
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
import javax.baja.driver.history.BHistoryImport;
import javax.baja.event.BEventService;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.ext.BCovHistoryExt;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.units.BUnit;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;
import javax.baja.util.BServiceContainer;
import javax.baja.web.BWebService;

import com.tridium.authn.BAuthenticationService;
import com.tridium.clUtils.BStationModelDiscoveryService;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.alarm.BCloudLinkAlarmRecipient;
import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.auth.BPasswordAuthenticator;
import com.tridium.cloudLink.auth.BTokenAuthenticator;
import com.tridium.cloudLink.channel.BAlarmsChannel;
import com.tridium.cloudLink.channel.BBackupChannel;
import com.tridium.cloudLink.channel.BCommandsChannel;
import com.tridium.cloudLink.channel.BEventsChannel;
import com.tridium.cloudLink.channel.BHeartbeatChannel;
import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.channel.BPointsChannel;
import com.tridium.cloudLink.forge.auth.BForgeServiceAppTokenProvider;
import com.tridium.cloudLink.forge.auth.BRpkAuthenticator;
import com.tridium.cloudLink.forge.command.BForgeCommandContainer;
import com.tridium.cloudLink.forge.command.BForgeCustomCommandSystemCommand;
import com.tridium.cloudLink.forge.command.BForgeReadPointInputsSystemCommand;
import com.tridium.cloudLink.forge.command.BForgeReadPointSystemCommand;
import com.tridium.cloudLink.forge.command.BForgeSubscribeMultiPointSystemCommand;
import com.tridium.cloudLink.forge.command.BForgeSubscribePointSystemCommand;
import com.tridium.cloudLink.forge.command.BForgeUnsubscribeMultiPointSystemCommand;
import com.tridium.cloudLink.forge.command.BForgeUnsubscribePointSystemCommand;
import com.tridium.cloudLink.forge.command.BForgeWriteMultiPointSystemCommand;
import com.tridium.cloudLink.forge.command.BForgeWritePointSystemCommand;
import com.tridium.cloudLink.objectIdentity.BComponentIdentityWorker;
import com.tridium.cloudLink.transport.BAmqpTransport;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.cloudLink.transport.BNiagaraRemoteTransport;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BNiagaraProxyExt;

/**
 * Static builder for the station tree. build() must run before Sys.startStation, and trustCloud()
 * after the station runs, as Main calls them. Both read the endpoints file through
 * cloudEndpoints(), so they see the same hosts only while cloud.endpoints names the same unchanged
 * file.
 */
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
    // Integer.getInteger gives 0 when station.webPort is unset or is not a whole number.
    web.getHttpsPort().setPublicServerPort(Integer.getInteger("station.webPort", 0));
    services.add("WebService", web);
    services.add("TagDictionaryService", new BTagDictionaryService());
    BAlarmService alarms = new BAlarmService();
    services.add("AlarmService", alarms);
    services.add("HistoryService", new BHistoryService());
    services.add("EventService", new BEventService());
    services.add("BackupService", new BBackupService());
    services.add("ModelDiscoveryService", new BStationModelDiscoveryService());
    // With cloud.endpoints unset, cloudEndpoints() returns null, and the authenticators keep the
    // hosts their types start with.
    services.add("CloudConnectionService", cloudConnectionService(cloudEndpoints()));
    // the cloud's alarm recipient, routed the default alarm class's alarms
    BCloudLinkAlarmRecipient cloudAlarms = new BCloudLinkAlarmRecipient();
    cloudAlarms.setCloudConnectionService(BOrd.make("station:|slot:/Services/CloudConnectionService"));
    alarms.add("CloudRecipient", cloudAlarms);
    // This links the default alarm class's alarm topic to the recipient's routeAlarm action, so
    // only alarms of that class reach the cloud recipient. Alarms of any class added later are not
    // routed unless linked in the same way.
    cloudAlarms.linkTo("alarmLink", alarms.getDefaultAlarmClass(), BAlarmClass.alarm, BAlarmRecipient.routeAlarm);

    BFolder drivers = new BFolder();
    station.add("Drivers", drivers);
    drivers.add("BacnetNetwork", bacnetNetwork());
    drivers.add("NiagaraNetwork", niagaraNetwork());

    BFolder points = new BFolder();
    station.add("Points", points);
    // SupplyTemp and FanEnable each get a COV history extension. Mode gets none, so it produces no
    // history.
    points.add("SupplyTemp", withHistory(numeric(21.5, "celsius")));
    points.add("FanEnable", withHistory(new BBooleanWritable()));
    BEnumWritable mode = new BEnumWritable();
    mode.setFacets(BFacets.make(BFacets.RANGE, BEnumRange.make(new String[] { "off", "auto", "manual" })));
    points.add("Mode", mode);
    return station;
  }

  /**
   * The cloud connection service with the parts a user of its platform adds (setting
   * cloud.platform, default NCS): authenticators, transports and channels. The channel configs
   * find their transports by type and their authenticators by id: AMQP with RpkAuthenticator,
   * HTTP and the tunnel with FederatedIdentity. With cloud endpoints, every host is theirs.
   */
  private static BCloudConnectionService cloudConnectionService(Properties cloud)
  {
    String platform = System.getProperty("cloud.platform", "NCS");
    BCloudConnectionService ccs = new BCloudConnectionService();
    ccs.setPlatformType(platform);
    BFederatedIdentityAuthenticator fedId = new BFederatedIdentityAuthenticator();
    BRpkAuthenticator rpk = new BRpkAuthenticator();
    BPasswordAuthenticator password = new BPasswordAuthenticator();
    BTokenAuthenticator token = new BTokenAuthenticator();
    BForgeServiceAppTokenProvider tokenProvider = new BForgeServiceAppTokenProvider();
    token.setTokenProvider(tokenProvider);
    if (cloud != null)
    {
      // A key that is missing from the file gives getProperty null, and that null goes into the
      // setter unchanged. Both registrations use the same api.host.
      fedId.setRegistrationHost(cloud.getProperty("api.host"));
      rpk.setRegistrationHost(cloud.getProperty("api.host"));
      password.setEndPoint(cloud.getProperty("hub.host"));
      tokenProvider.setProviderUrl(cloud.getProperty("oauth.url"));
    }
    if (platform.equals("NCS")) ccs.getAuthenticators().add("FederatedIdentity", fedId);
    ccs.getAuthenticators().add("RpkAuthenticator", rpk);
    ccs.getAuthenticators().add("Password", password);
    ccs.getAuthenticators().add("Token", token);

    BAmqpTransport amqp = new BAmqpTransport();
    amqp.setAuthenticatorId("RpkAuthenticator");
    ccs.getTransports().add("AMQP", amqp);
    // No authenticator id is set on the HTTP transport here, unlike the AMQP and tunnel
    // transports.
    ccs.getTransports().add("HTTP", new BHttpTransport());
    BNiagaraRemoteTransport tunnel = new BNiagaraRemoteTransport();
    tunnel.setAuthenticatorId("FederatedIdentity");
    ccs.getTransports().add("NiagaraRemote", tunnel);

    BComponent channels = ccs.getChannels();
    channels.add("Messaging", new BMessagingChannel());
    BPointsChannel points = new BPointsChannel();
    // The COV export query searches only below /Points for components tagged n:point. Driver
    // points such as ZoneTemp or the remote OutsideAir proxy lie outside it and are not exported
    // by this policy.
    points.getPolicies().getCovExportPolicy().setQuery(BOrd.make("station:|slot:/Points|neql:n:point"));
    channels.add("Points", points);
    channels.add("Alarms", new BAlarmsChannel());
    channels.add("Events", new BEventsChannel());
    channels.add("Histories", new BHistoriesChannel());
    channels.add("Model", new BModelChannel());
    BCommandsChannel commands = new BCommandsChannel();
    // The command set gets the same endpoints Properties, possibly null, so the app id comes from
    // the same file as the hosts.
    commands.setCommands(commands(cloud));
    channels.add("Commands", commands);
    channels.add("Backup", new BBackupChannel());
    channels.add("Heartbeat", new BHeartbeatChannel());
    ccs.getCloudIdManager().add("Components", new BComponentIdentityWorker());
    return ccs;
  }

  /** The commands the cloud may run; with cloud endpoints, the cloud's app may call them. */
  private static BForgeCommandContainer commands(Properties cloud)
  {
    BForgeCommandContainer commands = new BForgeCommandContainer();
    // Without endpoints, or without an app.id key, the container gets no appid_cloud slot. Only
    // the system commands below are added.
    if (cloud != null && cloud.getProperty("app.id") != null)
    {
      commands.add("appid_cloud", BString.make(cloud.getProperty("app.id")));
    }
    commands.add("PointRead", new BForgeReadPointSystemCommand());
    commands.add("PointWrite", new BForgeWritePointSystemCommand());
    commands.add("MultiPointWrite", new BForgeWriteMultiPointSystemCommand());
    commands.add("PointReadInputs", new BForgeReadPointInputsSystemCommand());
    commands.add("PointSubscribe", new BForgeSubscribePointSystemCommand());
    commands.add("MultiPointSubscribe", new BForgeSubscribeMultiPointSystemCommand());
    commands.add("PointUnsubscribe", new BForgeUnsubscribePointSystemCommand());
    commands.add("MultiPointUnsubscribe", new BForgeUnsubscribeMultiPointSystemCommand());
    BForgeCustomCommandSystemCommand ping = new BForgeCustomCommandSystemCommand();
    // The custom command's name is set to "Ping", the same text as the slot it is added under.
    ping.getCustomCommand().setCommandName("Ping");
    commands.add("Ping", ping);
    return commands;
  }

  /** The cloud's endpoints file the setting cloud.endpoints names (the cloud stand-in writes one), or null. */
  private static Properties cloudEndpoints()
  {
    String file = System.getProperty("cloud.endpoints");
    // A null return here means "no cloud endpoints" to each caller, and it skips every
    // cloud-specific setting.
    if (file == null) return null;
    Properties p = new Properties();
    try (Reader in = new FileReader(file, StandardCharsets.UTF_8))
    {
      // Properties.load reads key=value lines. The keys used elsewhere are api.host, hub.host,
      // oauth.url, app.id and certificate.
      p.load(in);
    }
    catch (IOException e)
    {
      // A file that is named but unreadable is not treated as absent. It throws, which stops
      // build() or trustCloud() instead of starting a station without its cloud hosts.
      throw new IllegalArgumentException("cloud.endpoints: cannot read " + file, e);
    }
    return p;
  }

  /**
   * Once the station runs: with cloud endpoints, its trust store takes the cloud's CA certificate
   * (the first of the file the endpoints name), as a user imports it.
   */
  public static void trustCloud() throws IOException, GeneralSecurityException
  {
    Properties cloud = cloudEndpoints();
    if (cloud == null) return;
    // An endpoints file without a certificate key passes null to FileInputStream, which throws a
    // NullPointerException.
    try (InputStream in = new FileInputStream(cloud.getProperty("certificate")))
    {
      ITrustStore trust = CertManagerFactory.getInstance().getUserTrustStore();
      // generateCertificate reads only the first certificate in the stream, and the entry is
      // stored under the alias "cloud".
      trust.setCertificateEntry("cloud", (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in));
      trust.save();
    }
  }

  private static BBacnetNetwork bacnetNetwork()
  {
    BBacnetNetwork network = new BBacnetNetwork();
    BBacnetDevice device = new BBacnetDevice();
    // The device carries the BACnet device object identifier with instance number 100.
    device.setObjectId(BBacnetObjectIdentifier.make(BBacnetObjectIdentifier.DEVICE, 100));
    network.add("AhuController", device);
    BNumericWritable zoneTemp = numeric(22.0, "celsius");
    BBacnetProxyExt ext = new BBacnetProxyExt();
    ext.setObjectId(BBacnetObjectIdentifier.make(2, 1)); // analog value 1
    zoneTemp.setProxyExt(ext);
    // ZoneTemp is a BACnet proxy point with a COV history. The model discovery test expects it as
    // BacnetNetwork/AhuController/ZoneTemp.json with "point" true.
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
    BNumericWritable outsideAir = numeric(8.0, "celsius");
    // The n:history tag gives this remote-side point its history id, /RemoteStation/OutsideAir.
    outsideAir.tags().set(Id.newId("n:history"), BString.make("/RemoteStation/OutsideAir"));
    remotePoints.add("OutsideAir", outsideAir);
    remote.add("remote", remotePoints);
    BHistoryImport outsideAirLog = new BHistoryImport();
    outsideAirLog.setHistoryId(BHistoryId.make("^OutsideAir"));
    remote.add("OutsideAirLog", outsideAirLog);
    BNumericWritable proxy = numeric(8.0, "celsius");
    BNiagaraProxyExt ext = new BNiagaraProxyExt();
    ext.setPointId("slot:/remote/OutsideAir");
    proxy.setProxyExt(ext);
    // The proxy lives in the station's points container, and the discovery test finds it as an
    // OutsideAir.json entry under NiagaraNetwork/RemoteStation/.
    remote.getPoints().add("OutsideAir", proxy);
    return network;
  }

  /**
   * For example, numeric(21.5, "celsius") gives a writable with celsius unit facets and a fallback
   * of 21.5. BUnit.getUnit looks the unit up by name.
   */
  private static BNumericWritable numeric(double fallback, String unit)
  {
    BNumericWritable p = new BNumericWritable();
    p.setFacets(BFacets.make(BFacets.UNITS, BUnit.getUnit(unit)));
    p.setFallback(new javax.baja.control.BStatusNumeric(fallback));
    return p;
  }

  private static <T extends BControlPoint> T withHistory(T point)
  {
    // The extension goes into the fixed slot "history". The same point is returned, so the call
    // can wrap a constructor or numeric() inline.
    point.add("history", new BCovHistoryExt());
    return point;
  }
}
