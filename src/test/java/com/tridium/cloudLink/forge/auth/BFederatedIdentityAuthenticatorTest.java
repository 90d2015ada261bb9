/*
 * Builds a connection service for the platform type "Forge" against a CloudStandIn, adds a legacy
 * BFederatedIdentityAuthenticator under the name FederatedIdentity with registration data and a
 * BDevTestComponent child, and then starts the station. The test polls the authenticators until
 * that name holds the cloudLink BFederatedIdentityAuthenticator without a migratedFrom property.
 * It then checks that the registration fields carried over, that no legacy instance remains, that
 * the platform type became NCS and that no DevConfigurer slot exists. Finally it checks that the
 * Messaging channel resolves NIAGARA_REMOTE to the migrated instance, and that every link into the
 * HTTP transport comes from a mounted component, one of them the migrated one.
 */
package com.tridium.cloudLink.forge.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;

import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BFedIdRegistrationState;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.transport.BHttpTransport;

import cloud.CloudStandIn;
import cloud.CloudStation;

/** The legacy forge.auth federated identity authenticator is migrated into the cloudLink one. */
class BFederatedIdentityAuthenticatorTest
{
  @TempDir
  File home;

  private CloudStandIn cloud;

  @AfterEach
  void stop()
  {
    // The station is stopped before the cloud it talks to.
    CloudStation.stop();
    cloud.stop();
  }

  @Test
  void aLegacyAuthenticatorIsReplacedByTheCloudLinkOneUnderItsName() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
    BCloudConnectionService ccs = CloudStation.build(cloud, "Forge");
    BFederatedIdentityAuthenticator legacy = new BFederatedIdentityAuthenticator();
    legacy.setSystemId("4f1c2e3a-guid");
    legacy.setRegistrationState(BSystemRegistrationState.registered);
    legacy.setRegistrationHost("ncs.example.com");
    legacy.setHostId("Qnx-TITAN-0001");
    legacy.add("DevTest", new BDevTestComponent());
    // The legacy authenticator is in place before CloudStation.start, so it is already in the
    // service when the station runs.
    ccs.getAuthenticators().add("FederatedIdentity", legacy);

    CloudStation.start(ccs, home);
    com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator migrated = null;
    // Polls every 20 ms for up to 10 seconds and stops early once a match is found; an instance
    // that still has a migratedFrom property is not accepted, so the loop keeps waiting.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && migrated == null; Thread.sleep(20))
    {
      Object a = ccs.getAuthenticators().get("FederatedIdentity");
      if (a instanceof com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator && a != null
        && ((BComponent)a).getProperty("migratedFrom") == null) migrated = (com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator)a;
    }
    // On timeout the failure message shows what the FederatedIdentity slot holds instead.
    if (migrated == null) fail("not migrated: " + ccs.getAuthenticators().get("FederatedIdentity"));

    assertEquals("NCS", ccs.getPlatformType());
    assertEquals("4f1c2e3a-guid", migrated.getSystemId());
    assertEquals(BFedIdRegistrationState.registered, migrated.getRegistrationState());
    assertEquals("ncs.example.com", migrated.getRegistrationHost());
    assertEquals("Qnx-TITAN-0001", migrated.getHostId());
    // The migrated authenticator must be enabled.
    assertTrue(migrated.getEnabled());
    assertEquals(0, ccs.getAuthenticators().getChildren(BFederatedIdentityAuthenticator.class).length, "the legacy one is removed");
    assertNull(ccs.getAuthenticators().getProperty("DevConfigurer"), "its module is not part of this program");

    BChannelConfig messaging = ((BMessagingChannel)ccs.getChannel("Messaging")).getChannelConfig();
    assertSame(migrated, messaging.getAuthenticator("NIAGARA_REMOTE"), "the tunnel's transport config looks the authenticator up again");
    BHttpTransport http = (BHttpTransport)ccs.getTransports().get("HTTP");
    boolean linked = false;
    // A link whose source is missing or unmounted would still point at the removed legacy
    // component; at least one link must come from the migrated instance.
    for (BLink link : http.getLinks())
    {
      assertTrue(link.getSourceComponent() != null && link.getSourceComponent().isMounted(), "no link from the removed one");
      linked |= link.getSourceComponent() == migrated;
    }
    assertTrue(linked, "certificateUpdate linked to the HTTP transport");
  }
}
