/*
 * Builds an HTTPS POST to a fixed device-registration path on the given host, with the device code
 * as a one-field JSON body. The constructor only stores the host and the code. Each toMessage call
 * serializes the body, builds the URL and draws a fresh random correlation id for the
 * x-activity-id header, so two messages from one instance carry different ids.
 */
package com.tridium.cloudLink.auth;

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

public class FederatedIdentityDeviceUuidRequest implements IMessageBuilder
{
  /**
   * Create a FederatedIdentityDeviceUuidRequest.
   *
   * @param server the host name for the target system.
   * @param deviceCode the device code passed in the body of the request.
   */
  public FederatedIdentityDeviceUuidRequest(String server, String deviceCode)
  {
    this.federatedIdentityHost = server;
    this.deviceCode = deviceCode;
  }

  @Override
  public IMessage toMessage(boolean buildWebSocketMessage)
  {
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);
    jsonSerializer.object();
    jsonSerializer.key(DEVICE_CODE).value(deviceCode);
    jsonSerializer.endObject();
    stringWriter.flush();

    URL url = null;
    try
    {
      // The host is inserted as given, so it may carry a port such as host:8443; a value the URL
      // parser rejects goes to the catch below.
      url = new URL("https://" + federatedIdentityHost + API_PATH);
    }
    catch(MalformedURLException e)
    {
      // The stack trace is attached only when FINE logging is on; the error is then rethrown
      // unchecked, so toMessage fails rather than return a message with no URL.
      log.log(Level.INFO, "Unable to build URL for federated identity device uuid request", log.isLoggable(Level.FINE) ? e : null);
      throw new IllegalStateException("Unable to build URL for federated identity device uuid request", e);
    }

    // The same id goes into the log line and the request header, so a logged send can be matched
    // to the request that carried it.
    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending device uuid message with correlation " + correlationId);
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url,
      Collections.singletonMap("x-activity-id", correlationId)).mimeType("application/json")
      .body(stringWriter.getBuffer().toString()).build();
  }

  // Private fields
  private final String federatedIdentityHost;
  private final String deviceCode;

  // Constants
  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  private static final String DEVICE_CODE = "deviceCode";
  private static final String API_PATH = "/api/v1/deviceregistration/uuid";
}
