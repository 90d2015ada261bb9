/*
 * Builds the GET that asks the registration service for this system's status, addressed by
 * appending the system ID to a fixed API path on the given host. The certificate alias and
 * password go to the request builder, and each call gets a new random correlation ID in the
 * x-activity-id header.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BCertificateAliasAndPassword;

public class ForgeRegistrationStatusRequest implements IMessageBuilder {
  public ForgeRegistrationStatusRequest(String server, String systemId, BCertificateAliasAndPassword certAliasAndPass) {
    this.registrationHost = server;
    this.systemId = systemId;
    this.certAliasAndPass = certAliasAndPass;
  }

  /**
   * No body or MIME type is set, and isFinal is ignored.
   */
  public IMessage toMessage(boolean isFinal) {
    URL url = null;
    try {
      // The system ID is appended as is after the trailing slash of API_PATH, without encoding; a
      // malformed URL is logged, and url stays null.
      url = new URL("https://" + registrationHost + API_PATH + systemId);
    } catch (MalformedURLException ex) {
      log.log(Level.INFO, "Unable to build URL for IoTHub registration status request",
                               (log.isLoggable(Level.FINE)) ? ex : null);
    }
    final String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending IoTHub registration status request with correlation " + correlationId);

    return new HttpRequestMessage.HttpRequestMessageBuilder(
      HttpRequestMessage.HttpMethod.GET,
      url,
      Collections.singletonMap("x-activity-id", correlationId))
      .certificateAliasAndPassword(certAliasAndPass)
      .build();
  }

  private final String systemId;
  private final BCertificateAliasAndPassword certAliasAndPass;
  private final String registrationHost;

  private static final String API_PATH = "/api/v1/forge-adapter/device/status/";
  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
}
