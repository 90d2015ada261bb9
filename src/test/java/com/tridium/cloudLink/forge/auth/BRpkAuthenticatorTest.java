/*
 * Before each test, starts a CloudStandIn, builds a connection service for the platform type
 * "NCS", gives its RpkAuthenticator the ownership code OWNER-7731 and starts the station. In the
 * first test, startRegistration creates a system id beginning with N4: and a key pair, and reaches
 * needsProvisioning. After the cloud approves the code, checkRegistration must end authenticated
 * and registered with a GUID, which the AMQP connection then uses. The second test checks the
 * refusal of an empty code, that no connection info exists before provisioning, and the return to
 * unregistered after the cloud expires the code.
 */
package com.tridium.cloudLink.forge.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.baja.security.crypto.CertManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.transport.BAmqpTransport;

import cloud.CloudStandIn;
import cloud.CloudStation;
import example.CloudTryStation;

/** The RPK authenticator's registration against the cloud stand-in, and the connection it gives. */
class BRpkAuthenticatorTest
{
  @TempDir
  File home;

  private CloudStandIn cloud;
  private BRpkAuthenticator rpk;
  private BAmqpTransport amqp;

  @BeforeEach
  void start() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
    BCloudConnectionService ccs = CloudStation.build(cloud, "NCS");
    rpk = (BRpkAuthenticator)ccs.getAuthenticators().get("RpkAuthenticator");
    // Set before the station starts, so the code is in place when registration begins.
    rpk.setSystemOwnershipCode("OWNER-7731");
    amqp = (BAmqpTransport)ccs.getTransports().get("AMQP");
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
    CloudTryStation.await(15_000, condition, what);
  }

  @Test
  void theApprovedOwnershipCodeRegistersTheSystemWhoseConnectionTheAmqpTransportUses() throws Exception
  {
    rpk.startRegistration();
    // needsProvisioning is reached before the cloud has approved the code.
    await(() -> rpk.getRegistrationState() == BSystemRegistrationState.needsProvisioning, "the registration: " + rpk.getStatusMessage());
    assertTrue(rpk.getSystemId().startsWith("N4:"), rpk.getSystemId());
    // The alias must name a key entry, not just a certificate, so the private key is stored in the
    // key store.
    assertTrue(CertManagerFactory.getInstance().getKeyStore().isKeyEntry(rpk.getKeyAlias()), "the system's key pair");

    assertTrue(cloud.approve("OWNER-7731"));
    rpk.checkRegistration();
    // Waiting on the authentication state covers the challenge that follows approval; the
    // registered state is then checked without waiting.
    await(() -> rpk.getAuthenticationState() == BSystemAuthenticationState.authenticated, "the challenge: " + rpk.getStatusMessage());
    assertEquals(BSystemRegistrationState.registered, rpk.getRegistrationState());
    assertFalse(rpk.getSystemGuid().isEmpty());

    amqp.reconnect();
    await(amqp::isConnected, "the AMQP connection: " + amqp.getStatusMessage());
    assertEquals(rpk.getSystemGuid(), cloud.getAmqpEndpoint().getLastDevice());
  }

  @Test
  void theRegistrationStates() throws Exception
  {
    // With an empty code, startRegistration refuses at once, so the message and state are checked
    // without waiting.
    rpk.setSystemOwnershipCode("");
    rpk.startRegistration();
    assertEquals("No system ownership code set", rpk.getStatusMessage());
    assertEquals(BSystemRegistrationState.unregistered, rpk.getRegistrationState());

    rpk.setSystemOwnershipCode("OWNER-7731");
    rpk.startRegistration();
    await(() -> rpk.getRegistrationState() == BSystemRegistrationState.needsProvisioning, "the registration");
    // The connection info is looked up by the AMQP transport's connection info name and must be
    // empty while the state is needsProvisioning.
    assertTrue(rpk.getConnectionInfo(amqp.getConnectionInfoName()).isEmpty(), "no connection before it is provisioned");

    // After expire, the next checkRegistration must move the state back to unregistered with a
    // rejection message.
    cloud.expire("OWNER-7731");
    rpk.checkRegistration();
    await(() -> rpk.getRegistrationState() == BSystemRegistrationState.unregistered, "the rejection");
    assertTrue(rpk.getStatusMessage().startsWith("Registration rejected by the cloud service"), rpk.getStatusMessage());
  }
}
