package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message containing information used to register a system with the cloud gateway service.
 *
 */
public class ForgeRegistrationRequest
  implements IMessageBuilder
{

//region Constructor

  /**
   * Create a new registration request message.
   * @param server Hostname of the IoTHub server.
   * @param authenticator System's authenticator information.
   * @param certAlias Alias of system identity certificate for mTLS client authentication.
   */
  public ForgeRegistrationRequest(String server, BRpkAuthenticator authenticator, String certAlias) {
    registrationHost = server;
    this.authenticator = authenticator;
    this.certAlias = certAlias;
  }

//endregion Constructor

  /**
   * Create the JSON representation of the registration request.
   * @return The supplied payload
   */
  @Override
  public IMessage toMessage(boolean isFinal) {

    // The body is one JSON object with four keys: systemOwnershipCode, systemId, systemPublicKey
    // and systemType, all taken from the authenticator.
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);
    jsonSerializer.object();
    jsonSerializer.key(SYSTEM_OWNERSHIP_CODE).value(authenticator.getSystemOwnershipCode());
    jsonSerializer.key(SYSTEM_ID).value(authenticator.getSystemId());
    jsonSerializer.key(SYSTEM_PUBLIC_KEY).value(authenticator.getSystemPublicKey());
    jsonSerializer.key(SYSTEM_TYPE).value(authenticator.getSystemType());
    jsonSerializer.endObject();
    stringWriter.flush();

    // Build the URL for the registration request
    URL url = null;
    try {
      url = new URL("https://"
        + registrationHost
        + API_PATH);
    } catch (MalformedURLException ex) {
      // Log message at Info and stack trace at Fine.
      log.log(Level.INFO, "Unable to build URL for IoTHub registration request", log.isLoggable(Level.FINE) ? ex : null);
      throw new IllegalStateException("Unable to build URL for IoTHub registration request", ex);
    }
    // Each call to toMessage creates a new id, so a resent request carries a different
    // x-activity-id. The same id is logged to link local logs with the server's.
    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending IoTHub registration request with correlation " + correlationId);

    // certAlias selects the system identity certificate that presents the client side of mTLS.
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url,
                                             Collections.singletonMap("x-activity-id", correlationId))
      .mimeType("application/json")
      .certAlias(certAlias)
      .body(stringWriter.getBuffer().toString())
      .build();
  }

//region Private

  private final BRpkAuthenticator authenticator;
  private final String certAlias;
  private final String registrationHost;

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  private static final String SYSTEM_OWNERSHIP_CODE = "systemOwnershipCode";
  private static final String SYSTEM_ID = "systemId";
  private static final String SYSTEM_PUBLIC_KEY = "systemPublicKey";
  private static final String SYSTEM_TYPE = "systemType";
  private static final String API_PATH = "/api/v1/forge-adapter/device/register";

//endregion Private

}
