/*
 * Builds the POST that registers this system with the remote registration service. The JSON body
 * carries the ownership code, system ID, public key and system type read from the authenticator,
 * and the request goes to a fixed API path on the given host. The certificate alias and password
 * are handed to the request builder, and each message gets a fresh random correlation ID in the
 * x-activity-id header.
 */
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

import javax.baja.security.BCertificateAliasAndPassword;

public class ForgeRegistrationRequest implements IMessageBuilder {
  /**
   * The authenticator's values are read only when toMessage runs, so each message reflects its
   * state at that moment.
   */
  public ForgeRegistrationRequest(String server, BRpkAuthenticator authenticator, BCertificateAliasAndPassword certAliasAndPass) {
    this.registrationHost = server;
    this.authenticator = authenticator;
    this.certAliasAndPass = certAliasAndPass;
  }

  /**
   * isFinal is not used; every call builds a new JSON body and a new correlation ID.
   */
  public IMessage toMessage(boolean isFinal) {
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);
    jsonSerializer.object();
    jsonSerializer.key(SYSTEM_OWNERSHIP_CODE).value(authenticator.getSystemOwnershipCode());
    jsonSerializer.key(SYSTEM_ID).value(authenticator.getSystemId());
    jsonSerializer.key(SYSTEM_PUBLIC_KEY).value(authenticator.getSystemPublicKey());
    jsonSerializer.key(SYSTEM_TYPE).value(authenticator.getSystemType());
    jsonSerializer.endObject();
    stringWriter.flush();

    URL url = null;
    try {
      // The host sits between the https scheme and API_PATH; a malformed result leaves url null,
      // which is only logged at INFO and is still passed to the builder.
      url = new URL("https://" + registrationHost + API_PATH);
    } catch (MalformedURLException ex) {
      log.log(Level.INFO, "Unable to build URL for IoTHub registration request",
        (log.isLoggable(Level.FINE)) ? ex : null);
    }
    final String correlationId = UUID.randomUUID().toString();
    // The supplier form builds the log text only when CONFIG logging is on.
    log.config(() -> "Sending IoTHub registration request with correlation " + correlationId);
    return new HttpRequestMessage.HttpRequestMessageBuilder(
      HttpRequestMessage.HttpMethod.POST,
      url,
      Collections.singletonMap("x-activity-id", correlationId))
      .mimeType("application/json")
      .certificateAliasAndPassword(certAliasAndPass)
      .body(stringWriter.getBuffer().toString())
      .build();
  }


  private final BRpkAuthenticator authenticator;
  private final BCertificateAliasAndPassword certAliasAndPass;
  private final String registrationHost;
  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  private static final String SYSTEM_OWNERSHIP_CODE = "systemOwnershipCode";
  private static final String SYSTEM_ID = "systemId";
  private static final String SYSTEM_PUBLIC_KEY = "systemPublicKey";
  private static final String SYSTEM_TYPE = "systemType";

  private static final String API_PATH = "/api/v1/forge-adapter/device/register";


}
