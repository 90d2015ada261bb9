/*
 * Checks the service's Token authenticator. canAuthenticate stays false until its service-app
 * token provider has both an id and a secret. After that, two addMessageHandlerProperties calls
 * for the HTTP transport write the same Authorization header into separate maps, so the token is
 * fetched once and reused. After a BNullTokenProvider is set, the authenticator adds nothing to
 * the map.
 */
package com.tridium.cloudLink.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.baja.security.BPassword;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.forge.auth.BForgeServiceAppTokenProvider;

import cloud.CloudStandIn;
import example.CloudTryStation;

/** The start's token authenticator adds a bearer token from its service-app token provider. */
class TokenAuthenticatorTest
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

  @Test
  void aClientCredentialsTokenCachedUntilItExpires() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
    CloudTryStation.startPointedAt(cloud, home);
    BCloudConnectionService ccs = (BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE);
    BTokenAuthenticator token = (BTokenAuthenticator)ccs.getAuthenticator("Token");
    // Checked before the provider is configured, while it still has neither a client id nor a
    // secret.
    assertFalse(token.canAuthenticate(), "no client id and secret yet");
    BForgeServiceAppTokenProvider provider = (BForgeServiceAppTokenProvider)token.getTokenProvider();
    provider.setId("app-1");
    provider.setSecret(BPassword.make("app-secret"));
    assertTrue(token.canAuthenticate());

    // Each call gets its own map, so the second header cannot be left over from the first call.
    Map<String, Object> first = new HashMap<>();
    token.addMessageHandlerProperties(ccs.getTransport("HTTP"), null, first);
    Map<String, Object> second = new HashMap<>();
    token.addMessageHandlerProperties(ccs.getTransport("HTTP"), null, second);

    String bearer = (String)first.get("Authorization");
    // The header must be "Bearer " followed by exactly 64 lowercase hex characters. The header
    // itself is the failure message.
    assertTrue(bearer.matches("Bearer [0-9a-f]{64}"), bearer);
    assertEquals(bearer, second.get("Authorization"), "the stand-in hands out a new token per request: the first is cached");
    token.setTokenProvider(new BNullTokenProvider());
    Map<String, Object> none = new HashMap<>();
    token.addMessageHandlerProperties(ccs.getTransport("HTTP"), null, none);
    // The null provider adds no Authorization entry at all, not even a blank one, so the map stays
    // empty.
    assertTrue(none.isEmpty());
  }
}
