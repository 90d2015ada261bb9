/*
 * Builds a station with CloudStation, adds a BAzureSasAuthenticator, and links the AMQP transport
 * to it by authenticator id before the station starts. It then gives the authenticator a device
 * connection string naming the CloudStandIn hub. Once a token is stored, the transport is
 * reconnected, and the test checks that the hub saw device ahu-7, that no error was recorded and
 * that the token's next expiry lies in the future.
 */
package com.tridium.cloudLink.azure.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.baja.sys.BString;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.transport.BAmqpTransport;

import cloud.CloudStandIn;
import cloud.CloudStation;
import example.CloudTryStation;

/** Against the cloud stand-in: the AMQP transport connects to the hub a device connection string names. */
class BAzureSasAuthenticatorCloudTest
{
  @TempDir
  File home;

  private CloudStandIn cloud;

  @AfterEach
  void stop()
  {
    CloudStation.stop();
    cloud.stop();
  }

  /**
   * Polls for up to 15 seconds. The message text is built when await is called, so it shows the
   * state from before the wait.
   */
  private static void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    CloudTryStation.await(15_000, condition, what);
  }

  @Test
  void theAmqpTransportConnectsWithTheTokenOfAConnectionStringNamingTheHub() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
    BCloudConnectionService ccs = CloudStation.build(cloud, "NCS");
    BAzureSasAuthenticator azure = new BAzureSasAuthenticator();
    ccs.getAuthenticators().add("AzureSas", azure);
    BAmqpTransport amqp = (BAmqpTransport)ccs.getTransports().get("AMQP");
    // The transport finds its authenticator by id. It is linked here, before the station starts.
    amqp.setAuthenticatorId(azure.getAuthenticatorId());
    CloudStation.start(ccs, home);

    // The key is the Base64 of arbitrary bytes, because the authenticator rejects a
    // SharedAccessKey that is not base64.
    String key = Base64.getEncoder().encodeToString("ahu-7's key".getBytes(StandardCharsets.UTF_8));
    azure.setupFromConnectionString(BString.make("HostName=" + cloud.getHubHost() + ";DeviceId=ahu-7;SharedAccessKey=" + key));
    await(() -> azure.getCurrentToken().getTokenStored(), "the token: " + azure.getLastError());
    // Reconnects only after a token is stored, so the new connection attempt has a token to
    // present.
    amqp.reconnect();
    await(amqp::isConnected, "the AMQP connection: " + amqp.getStatusMessage());

    assertEquals("ahu-7", cloud.getAmqpEndpoint().getLastDevice());
    assertEquals("", azure.getLastError());
    assertTrue(azure.getCurrentToken().getNextExpiryTime().getMillis() > System.currentTimeMillis());
  }
}
