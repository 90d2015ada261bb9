/*
 * Starts a CloudTryStation pointed at a CloudStandIn and drives its Messaging channel. It sends
 * HTTP GET requests to the cloud's API host with sendAsync and send, where send returns null for a
 * failing path. It also removes the HTTP transport config and has configureTransports recreate it.
 * A second test reads the slot facets of maxMessageSize on the AMQP transport config. The station
 * and the cloud are stopped after each test.
 */
package com.tridium.cloudLink.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.units.BUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.HttpResponseMessage;

import cloud.CloudStandIn;
import example.CloudTryStation;

/** The start's messaging channel sends over the transport named, and configures one config per transport. */
class MessagingChannelTest
{
  @TempDir
  File home;

  private CloudStandIn cloud;

  @AfterEach
  void stop()
  {
    CloudTryStation.stop();
    cloud.stop();
  }

  private HttpRequestMessage get(String path) throws Exception
  {
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.GET, new URL("https://" + cloud.getApiHost() + path), new HashMap<>()).build();
  }

  @Test
  void sendSendAsyncAndConfigureTransports() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
    CloudTryStation.startPointedAt(cloud, home);
    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    BMessagingChannel messaging = (BMessagingChannel)ccs.getChannel("Messaging");

    // sendAsync returns a future, and the test waits up to 10 seconds for its response.
    HttpResponseMessage keys = (HttpResponseMessage)messaging.sendAsync("HTTP", get("/api/v1/jwks")).get(10, TimeUnit.SECONDS);
    assertEquals(200, keys.getStatusCode());
    // The first key in the JWKS response carries the cloud's kid.
    assertEquals("cloud-stand-in", new JSONObject(keys.getBodyAsString()).getJSONArray("keys").getJSONObject(0).getString("kid"));
    assertEquals(200, ((HttpResponseMessage)messaging.send("HTTP", get("/api/v1/jwks"))).getStatusCode());
    assertNull(messaging.send("HTTP", get("/no/such/path")), "send gives null when the request fails");

    BMessageChannelConfig config = (BMessageChannelConfig)messaging.getChannelConfig();
    // HTTP is removed first, so configureTransports has to create its config anew.
    config.remove("HTTP");
    config.configureTransports();
    BTransportConfig http = (BTransportConfig)config.get("HTTP");
    assertEquals("FederatedIdentity", http.getAuthenticatorId(), "a connectionless transport takes the config's authenticator");
    assertEquals("RpkAuthenticator", ((BTransportConfig)config.get("AMQP")).getAuthenticatorId(), "a connected one its own");
    // The config resolves the same transport object the service holds.
    assertSame(ccs.getTransport("HTTP"), config.getTransport("HTTP"));
  }

  /** A started transport config bounds maxMessageSize and keeps its byte units. */
  @Test
  void aStartedTransportConfigKeepsTheUnitsOfTheMaxMessageSize() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
    CloudTryStation.startPointedAt(cloud, home);
    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    BMessageChannelConfig config = (BMessageChannelConfig)ccs.getChannel("Messaging").getChannelConfig();

    BFacets facets = ((BTransportConfig)config.get("AMQP")).getSlotFacets(BTransportConfig.maxMessageSize);
    assertEquals(BUnit.getUnit("byte"), facets.get(BFacets.UNITS), "units: " + facets);
    // geti returns 0 when MIN is absent, which would fail this assertion.
    assertEquals(10000, facets.geti(BFacets.MIN, 0));
  }
}
