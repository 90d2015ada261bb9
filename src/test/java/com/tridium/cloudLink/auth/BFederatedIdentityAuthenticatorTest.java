package com.tridium.cloudLink.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrd;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BHeartbeatChannel;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.cloudLink.util.BICachingCertificateConsumer;
import com.tridium.util.CompUtil;

import cloud.CloudStandIn;
import cloud.CloudStation;
import example.CloudTryStation;

/** Federated identity registration and certificates against the cloud stand-in. */
class BFederatedIdentityAuthenticatorTest
{
  @TempDir
  File home;

  private CloudStandIn cloud;
  private final PrintStream out = System.out;
  private final File manifest = new File(CloudStandIn.DIR, "manifest.json");
  private BFederatedIdentityAuthenticator fedId;
  private final BCertificateConsumer consumer = new BCertificateConsumer();

  @BeforeEach
  void start() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
    BCloudConnectionService ccs = CloudStation.build(cloud, "NCS");
    fedId = (BFederatedIdentityAuthenticator)ccs.getAuthenticators().get("FederatedIdentity");
    fedId.setDeviceUuidDelay(BRelTime.make(100));
    ccs.add("CertificateConsumer", consumer);
    ccs.getChannels().remove("Heartbeat"); // the manifest adds it
    CloudStation.start(ccs, home);
  }

  @AfterEach
  void stop()
  {
    CloudStation.stop();
    cloud.stop();
    System.setOut(out);
    manifest.delete();
  }

  private static void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    CloudTryStation.await(15_000, condition, what);
  }

  private static X509Certificate certificate(String alias)
  {
    return CertManagerFactory.getInstance().getKeyStore().getCertificate(alias);
  }

  /** startRegistration, the code approved on the stand-in's console, the uuid poll and both certificates. */
  private String register() throws Exception
  {
    fedId.startRegistration();
    await(() -> !fedId.getUserCode().isEmpty(), "the user code");
    assertTrue(cloud.approve(fedId.getUserCode()));
    await(() -> fedId.getAuthenticationState().isAuthenticated(), "the rolling certificate: " + fedId.getStatusMessage());
    return fedId.getSystemId();
  }

  @Test
  void theApprovedUserCodeRegistersTheStationWithItsBootstrapAndRollingCertificates() throws Exception
  {
    fedId.startRegistration();
    await(() -> !fedId.getUserCode().isEmpty(), "the user code");
    String code = fedId.getUserCode();
    assertEquals(BOrd.make("https://" + cloud.getApiHost() + "/register?code=" + code), fedId.getUserRegistrationUrl());
    assertTrue(fedId.getCodeExpiration().isAfter(BAbsTime.now()));

    assertTrue(cloud.approve(code));
    await(() -> fedId.getAuthenticationState().isAuthenticated(), "the rolling certificate: " + fedId.getStatusMessage());

    String id = fedId.getSystemId();
    assertFalse(id.isEmpty());
    assertEquals(BFedIdRegistrationState.registered, fedId.getRegistrationState());
    IKeyStore keyStore = CertManagerFactory.getInstance().getKeyStore();
    X509Certificate ca = keyStore.getCertificate("NCSFederatedIdentityCA"); // the trust store entry (one store in the stand-in)
    for (String alias : new String[] { "FedIdBootstrap_" + id, "FedId_" + id })
    {
      assertTrue(keyStore.isKeyEntry(alias), alias);
      assertEquals("CN=" + id, certificate(alias).getSubjectX500Principal().getName());
      assertEquals(ca.getSubjectX500Principal(), certificate(alias).getIssuerX500Principal());
    }
    assertEquals("FedId_" + id, fedId.getCertAlias());
    assertTrue(fedId.canAuthenticate());
    await(() -> consumer.aliases.contains("FedId_" + id), "certificateUpdate at the consumer");
    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    for (BICachingCertificateConsumer c : CompUtil.getDescendants(ccs, BICachingCertificateConsumer.class))
    {
      assertTrue(linkedFromFedId((BComponent)c), "certificateUpdate linked to " + ((BComponent)c).getSlotPath());
    }
  }

  private boolean linkedFromFedId(BComponent consumer)
  {
    for (BLink link : consumer.getLinks())
    {
      if (link.getSourceComponent() == fedId && link.getTargetSlotName().equals(((BICachingCertificateConsumer)consumer).getCertificateUpdateAction().getName())) return true;
    }
    return false;
  }

  /** The manifest the stand-in serves, fetched once the rolling certificate is there. */
  @Test
  void theManifestConfiguresTheServiceAndAnUnchangedOneChangesNothing() throws Exception
  {
    Files.writeString(manifest.toPath(), MANIFEST, StandardCharsets.UTF_8);
    List<String> printed = new CopyOnWriteArrayList<>();
    System.setOut(new PrintStream(out, true)
    {
      @Override
      public void println(String line)
      {
        printed.add(line);
        super.println(line);
      }
    });
    register();
    await(() -> !fedId.getProvisioning().getConfigurationIdentifier().isEmpty(), "the ETag");

    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    BPasswordAuthenticator password = (BPasswordAuthenticator)ccs.getAuthenticators().get("ProvisionedPassword");
    assertEquals("127.0.0.1:5671", password.getEndPoint());
    BHttpTransport http = (BHttpTransport)ccs.getTransports().get("HTTP");
    assertEquals(45000, http.getReadTimeout());
    assertEquals(5000, ((BHttpTransport)ccs.getTransports().get("HTTP2")).getConnectTimeout());
    assertEquals(BRelTime.makeMinutes(10), ((BHeartbeatChannel)ccs.getChannels().get("Heartbeat")).getFrequency());
    String saved = Files.readString(new File(home, "config.bog").toPath());
    assertTrue(saved.contains("ProvisionedPassword") && saved.contains("HTTP2"), "the station is saved");
    String eTag = fedId.getProvisioning().getConfigurationIdentifier();
    assertTrue(printed.stream().anyMatch(l -> l.contains("ETag=" + eTag)), eTag);

    http.setReadTimeout(30000);
    fedId.deviceProvisioning();
    await(() -> printed.stream().anyMatch(l -> l.startsWith("[cloud api] -> 304")), "the unchanged manifest");
    Thread.sleep(200);
    assertEquals(30000, http.getReadTimeout(), "an unchanged manifest changes nothing");
    assertEquals(eTag, fedId.getProvisioning().getConfigurationIdentifier());
  }

  @Test
  void theRenewalCheckRenewsOnlyCertificatesThatExpireWithinAMonth() throws Exception
  {
    cloud.setCertificateHours(20 * 24);
    String id = register();
    X509Certificate rolling = certificate("FedId_" + id);
    X509Certificate bootstrap = certificate("FedIdBootstrap_" + id);
    cloud.setCertificateHours(365 * 24);

    fedId.checkCertExpiration();
    await(() -> !certificate("FedId_" + id).equals(rolling) && !certificate("FedIdBootstrap_" + id).equals(bootstrap), "the renewals");
    assertTrue(certificate("FedId_" + id).getNotAfter().getTime() > BAbsTime.now().add(BRelTime.makeDays(360)).getMillis());
    await(() -> consumer.aliases.size() == 3, "certificateUpdate of both renewals: " + consumer.aliases);
    assertTrue(consumer.aliases.contains("FedIdBootstrap_" + id));

    X509Certificate renewed = certificate("FedId_" + id);
    fedId.checkCertExpiration();
    Thread.sleep(500);
    assertEquals(renewed, certificate("FedId_" + id), "a year away: not renewed");
  }

  @Test
  void aFailedRenewalNearExpiryRaisesTheAlarmAndALaterSuccessClearsIt() throws Exception
  {
    cloud.setCertificateHours(3 * 24);
    String id = register();
    String host = fedId.getRegistrationHost();
    fedId.setDeviceUuidDelay(BRelTime.makeMinutes(10));
    fedId.setRegistrationHost("127.0.0.1:1");

    fedId.checkCertExpiration();
    await(() -> fedId.getStatus().isAlarm(), "the alarm");
    assertEquals(BSourceState.offnormal, alarm().getSourceState());
    assertTrue(fedId.getStatus().isUnackedAlarm());

    fedId.setRegistrationHost(host);
    cloud.setCertificateHours(365 * 24);
    fedId.checkCertExpiration();
    await(() -> !fedId.getStatus().isAlarm(), "the alarm to clear");
    assertEquals(BSourceState.normal, alarm().getSourceState());
    await(() -> certificate("FedId_" + id).getNotAfter().getTime() > BAbsTime.now().add(BRelTime.makeDays(300)).getMillis(), "the renewal");
    await(() -> consumer.aliases.size() == 3, "certificateUpdate of both renewals, once saved: " + consumer.aliases);
  }

  /** The authenticator's only alarm record. */
  private BAlarmRecord alarm()
  {
    BAlarmService alarms = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    Cursor<BAlarmRecord> c = alarms.getAlarmDb().getDbConnection(null).timeQuery(BAbsTime.make(0), BAbsTime.now());
    List<BAlarmRecord> mine = new ArrayList<>();
    while (c.next())
    {
      if (c.get().getSource().toString().contains(fedId.getNavOrd().toString())) mine.add(c.get());
    }
    assertEquals(1, mine.size(), mine.toString());
    return mine.get(0);
  }

  @Test
  void theRegistrationStates() throws Exception
  {
    Lexicon lex = Lexicon.make(BFederatedIdentityAuthenticator.class);
    fedId.setDeviceUuidDelay(BRelTime.makeMinutes(10));
    fedId.startRegistration();
    await(() -> !fedId.getUserCode().isEmpty(), "the user code");

    // waiting for the person: nothing changes
    fedId.checkRegistered();
    Thread.sleep(500);
    assertEquals(BFedIdRegistrationState.unregistered, fedId.getRegistrationState());
    assertEquals("", fedId.getStatusMessage());

    // refused before the code's time is up: the general error, and no more polls
    cloud.expire(fedId.getUserCode());
    fedId.checkRegistered();
    await(() -> !fedId.getStatusMessage().isEmpty(), "the status message");
    assertEquals(lex.get("fdi.generalError"), fedId.getStatusMessage());

    // the code's time is up: the registration ends with its message
    fedId.setCodeExpiration(BAbsTime.now());
    fedId.checkRegistered();
    await(() -> fedId.getStatusMessage().equals(lex.get("fdi.expired")), "fdi.expired: " + fedId.getStatusMessage());
    assertEquals(BFedIdRegistrationState.unregistered, fedId.getRegistrationState());
    assertEquals("", fedId.getSystemId());
    assertNull(fedId.getCertAlias());

    // a new registration gets a new code; a disabled authenticator starts none
    String expired = fedId.getUserCode();
    fedId.startRegistration();
    await(() -> !fedId.getUserCode().equals(expired), "a new user code");
    assertNotEquals(expired, fedId.getUserCode());
    fedId.setEnabled(false);
    fedId.startRegistration();
    assertEquals(lex.get("fdi.notOperational"), fedId.getStatusMessage());
  }

  /** The registration replies are parsed when their JSON content type carries a charset. */
  @Test
  void jsonRepliesWithACharsetAreParsed() throws Exception
  {
    String type = "application/json; charset=utf-8";
    FederatedIdentityBootstrapResponse bootstrap = new FederatedIdentityBootstrapResponse(CloudTryStation.reply(type,
      "{\"deviceCode\": \"dc\", \"userCode\": \"ABCD-EFGH\", \"directRegistrationUrl\": \"https://x/register\", \"expirationTimeInSeconds\": 900}"));
    assertTrue(bootstrap.isSuccessful(), "bootstrap");
    assertEquals("ABCD-EFGH", bootstrap.getUserCode());
    FederatedIdentityDeviceUuidResponse uuid = new FederatedIdentityDeviceUuidResponse(CloudTryStation.reply(type, "{\"deviceUuid\": \"u-1\"}"));
    assertTrue(uuid.isSuccessful(), "device uuid");
    assertEquals("u-1", uuid.getDeviceUuid());
    X509Certificate ca = certificate("cloud"); // the stand-in's certificate in the trust store
    FederatedIdentityCsrResponse csr = new FederatedIdentityCsrResponse(CloudTryStation.reply(type,
      "{\"message\": \"ok\", \"response\": [\"" + Base64.getEncoder().encodeToString(ca.getEncoded()) + "\"]}"));
    assertTrue(csr.isSuccessful(), "csr");
    assertEquals(ca, csr.getCertificates()[0]);
  }

  private static final String MANIFEST = "{\"cloudLink\": {"
    + "\"authenticators\": [{\"name\": \"ProvisionedPassword\", \"module\": \"cloudLink\", \"type\": \"PasswordAuthenticator\","
    + "  \"properties\": [{\"name\": \"endPoint\", \"module\": \"baja\", \"type\": \"String\", \"value\": \"127.0.0.1:5671\"}]}],"
    + "\"transports\": [{\"name\": \"HTTP\", \"module\": \"cloudLink\", \"type\": \"HttpTransport\","
    + "  \"properties\": [{\"name\": \"readTimeout\", \"module\": \"baja\", \"type\": \"Integer\", \"value\": 45000}]},"
    + " {\"name\": \"HTTP2\", \"module\": \"cloudLink\", \"type\": \"HttpTransport\","
    + "  \"properties\": [{\"name\": \"connectTimeout\", \"module\": \"baja\", \"type\": \"Integer\", \"value\": 5000}]}],"
    + "\"channels\": [{\"name\": \"Heartbeat\", \"module\": \"cloudLink\", \"type\": \"HeartbeatChannel\","
    + "  \"properties\": [{\"name\": \"frequency\", \"module\": \"baja\", \"type\": \"RelTime\", \"value\": \"600000\"}]}]}}";
}

/** A caching certificate consumer: keeps the aliases certificateUpdate brings it. */
class BCertificateConsumer extends BComponent implements BICachingCertificateConsumer
{
  public static final Action certificateUpdate = newAction(0, BString.DEFAULT, null);

  public void doCertificateUpdate(BString alias)
  {
    aliases.add(alias.getString());
  }

  @Override
  public Action getCertificateUpdateAction()
  {
    return certificateUpdate;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateConsumer.class);

  final List<String> aliases = new CopyOnWriteArrayList<>();
}
