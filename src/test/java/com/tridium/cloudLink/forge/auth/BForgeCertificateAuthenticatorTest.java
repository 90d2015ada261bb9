/*
 * Before each test, starts a CloudStandIn, builds a connection service for the platform type
 * "Forge", adds a BForgeCertificateAuthenticator whose registration host is the cloud's API host,
 * ties the AMQP transport to it and starts the station. register() runs the whole flow: start
 * registration, wait for a key, approve it on the cloud, check registration, wait for the
 * registered state, and return the key store alias. The tests cover the stored certificate chain
 * and the AMQP connection it gives, registration through the DPS, and renewal and alarm by the
 * expiration check. A last test covers parsing of the token, CSR and connections replies.
 */
package com.tridium.cloudLink.forge.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.sys.BAbsTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.transport.BAmqpTransport;

import cloud.CloudStandIn;
import cloud.CloudStation;
import example.CloudTryStation;

/** The Forge certificate authenticator against the cloud stand-in. */
class BForgeCertificateAuthenticatorTest
{
  @TempDir
  File home;

  private CloudStandIn cloud;
  private BForgeCertificateAuthenticator forge;
  private BAmqpTransport amqp;

  /**
   * Runs before each test, so every test gets a new cloud, service and authenticator.
   */
  @BeforeEach
  void start() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
    BCloudConnectionService ccs = CloudStation.build(cloud, "Forge");
    forge = new BForgeCertificateAuthenticator();
    forge.setRegistrationHost(cloud.getApiHost());
    ccs.getAuthenticators().add("ForgeCertificate", forge);
    amqp = (BAmqpTransport)ccs.getTransports().get("AMQP");
    // Ties the transport to this authenticator by its id, which the first test relies on when it
    // reconnects after registration.
    amqp.setAuthenticatorId(forge.getAuthenticatorId());
    CloudStation.start(ccs, home);
  }

  @AfterEach
  void stop()
  {
    CloudStation.stop();
    cloud.stop();
  }

  private static void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    // Waits up to 15 seconds for the condition and fails with the given description.
    CloudTryStation.await(15_000, condition, what);
  }

  private static X509Certificate certificate(String alias)
  {
    // Reads from the station's key store, where registration stores its certificates.
    return CertManagerFactory.getInstance().getKeyStore().getCertificate(alias);
  }

  /** startRegistration, the registration key approved on the stand-in's console and the token poll. */
  private String register() throws Exception
  {
    forge.startRegistration();
    // The key arrives asynchronously; until then getRegistrationKey returns an empty string.
    await(() -> !forge.getRegistrationKey().isEmpty(), "the registration key");
    assertTrue(cloud.approve(forge.getRegistrationKey()));
    forge.checkRegistered();
    await(() -> forge.getRegistrationState() == BSystemRegistrationState.registered, "the registration: " + forge.getStatusMessage());
    // The alias is "Forge_" followed by the system GUID, the same GUID the device certificate's
    // subject carries as its CN.
    return "Forge_" + forge.getSystemGuid();
  }

  @Test
  void theApprovedKeyGivesTheCertificateAndTheConnectionTheAmqpTransportUses() throws Exception
  {
    String alias = register();

    IKeyStore keyStore = CertManagerFactory.getInstance().getKeyStore();
    X509Certificate[] chain = keyStore.getCertificateChain(alias);
    assertEquals(3, chain.length, "device, intermediate and root");
    assertEquals("CN=" + forge.getSystemGuid(), chain[0].getSubjectX500Principal().getName());
    // The last element of the chain must equal the certificate stored as ForgeDeviceCA, so
    // registration stores the root under that alias too.
    assertEquals(chain[2], keyStore.getCertificate("ForgeDeviceCA"));
    assertEquals(alias, forge.getCertAlias());

    // Reconnecting makes the transport open a new connection after registration; the cloud records
    // the device that connected.
    amqp.reconnect();
    await(amqp::isConnected, "the AMQP connection: " + amqp.getStatusMessage());
    assertEquals(forge.getSystemGuid(), cloud.getAmqpEndpoint().getLastDevice());
  }

  @Test
  void throughTheDpsTheCertificateIsRegisteredAndItsAssignmentPolled() throws Exception
  {
    // Turns on the cloud's DPS path before registering, so the registration must also yield an
    // assigned hub and a DPS scope.
    cloud.setForgeDps(true);
    register();

    assertEquals(cloud.getHubHost(), forge.getAssignedHub());
    assertEquals("0ne00STANDIN", forge.getDpsScope());
  }

  @Test
  void theDailyCheckRenewsWithinTheRenewalDaysAndAlarmsWhenRenewalFailsWithinADayOfExpiry() throws Exception
  {
    // A 12-hour certificate is already within a day of expiry right after registration.
    cloud.setCertificateHours(12);
    String alias = register();
    X509Certificate first = certificate(alias);
    forge.setCodeExpiration(BAbsTime.now());
    String host = forge.getRegistrationHost();
    // Nothing answers at this address, so the renewal attempt fails and the check raises the
    // alarm.
    forge.setRegistrationHost("127.0.0.1:1");

    forge.checkCertExpiration();
    await(() -> forge.getStatus().isAlarm(), "the alarm");
    // The failed renewal must leave the stored certificate unchanged.
    assertEquals(first, certificate(alias));

    forge.setRegistrationHost(host);
    // With 365 days of validity, the check below only needs more than 360 days from now, which
    // leaves room for the time the test takes.
    cloud.setCertificateHours(365 * 24);
    forge.checkCertExpiration();
    await(() -> !forge.getStatus().isAlarm(), "the renewal to clear the alarm");
    X509Certificate renewed = certificate(alias);
    assertTrue(renewed.getNotAfter().getTime() > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(360));
    assertEquals(first.getIssuerX500Principal(), renewed.getIssuerX500Principal());

    // With 330 renewal days, the renewed 365-day certificate is outside the window, so the check
    // must not renew it; the half-second sleep gives any asynchronous renewal time to show.
    forge.setCertRenewalDays(330);
    forge.checkCertExpiration();
    Thread.sleep(500);
    assertEquals(renewed, certificate(alias), "beyond the renewal days: not renewed");
  }

  /** The token and CSR replies are parsed with a charset in their JSON content type, the connections reply without one. */
  @Test
  void jsonRepliesAreParsedWithOrWithoutACharset() throws Exception
  {
    String type = "application/json; charset=utf-8";
    // The content type carries a charset parameter, and the body must still parse as JSON.
    ForgeDeviceAuthTokenResponse token = new ForgeDeviceAuthTokenResponse(CloudTryStation.reply(type,
      "{\"access_token\": \"t\", \"expires_in\": 3600, \"device_id\": \"guid-1\", \"kong_api_key\": \"k\"}"));
    assertTrue(token.isSuccessful(), "token");
    assertEquals("guid-1", token.getDeviceGuid());
    // Any encoded certificate fills the three certificate fields; the one stored under the alias
    // cloud is reused for all of them.
    String ca = Base64.getEncoder().encodeToString(certificate("cloud").getEncoded());
    ForgeCsrResponse csr = new ForgeCsrResponse(CloudTryStation.reply(type, "{\"device_leaf_certificate\": \"" + ca
      + "\", \"intermediate_ca_certificate\": \"" + ca + "\", \"root_ca_certificate\": \"" + ca + "\", \"dps_id_scope\": \"s\"}"));
    assertTrue(csr.isSuccessful(), "csr");
    assertEquals("s", csr.getDpsScope());
    ForgeSystemConnectionsResponse connections = new ForgeSystemConnectionsResponse(CloudTryStation.reply("application/json",
      "[{\"ServerType\": \"IoTHub\", \"UserName\": \"u\", \"Password\": \"p\", \"Path\": \"hub\"}]"));
    assertTrue(connections.isSuccessful(), "connections");
    // One array entry must give one connection in the map.
    assertEquals(1, connections.getConectionsMap().size());
  }
}
