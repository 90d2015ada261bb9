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

/**
 * Builds a GET asking the cloud gateway service for one system's registration status.
 */
public class ForgeRegistrationStatusRequest
  implements IMessageBuilder
{

//region Constructor

  /**
   * Create a new registration status request message.
   */
  public ForgeRegistrationStatusRequest(String server, String systemId, String certAlias) {
    registrationHost = server;
    this.systemId = systemId;
    this.certAlias = certAlias;
  }

//endregion Constructor

  /**
   * Create the message to request the system's registration status
   * @return The HttpRequestMessage asking for the system's registration status
   */
  @Override
  public IMessage toMessage(boolean isFinal) {

    URL url = null;
    try {
      // systemId is appended unescaped after the trailing slash of API_PATH; systemId "abc" ends
      // the path with "/device/status/abc".
      url = new URL("https://"
        + registrationHost
        + API_PATH
        + systemId);
    } catch (MalformedURLException ex) {
      // Log message at Info and stack trace at Fine.
      log.log(Level.INFO, "Unable to build URL for IoTHub registration status request", log.isLoggable(Level.FINE) ? ex : null);
      throw new IllegalStateException("Unable to build URL for IoTHub registration status request", ex);
    }
    // Each call to toMessage creates a new id, sent as x-activity-id and logged so both sides can
    // be matched.
    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending IoTHub registration status request with correlation " + correlationId);

    // No body is sent. The request is identified by the path and authenticated by the certificate
    // named by certAlias.
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.GET, url,
                                             Collections.singletonMap("x-activity-id", correlationId))
      .certAlias(certAlias)
      .build();
  }

  private final String systemId;
  private final String certAlias;
  private final String registrationHost;

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  private static final String API_PATH = "/api/v1/forge-adapter/device/status/";

}
