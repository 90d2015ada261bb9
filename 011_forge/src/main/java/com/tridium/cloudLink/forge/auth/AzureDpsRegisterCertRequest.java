/*
 * Builds the authenticated PUT that registers a device with Azure DPS using certificate
 * authentication. toMessage serialises a one-field JSON body and derives the register URL from the
 * host, scope and system GUID. It then attaches the certificate alias and a per-call correlation
 * header. If the URL is malformed, it returns null and the body is dropped.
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BCertificateAliasAndPassword;

/**
 * Generate a message builder for cert-based registration with Azure DPS
 */
public class AzureDpsRegisterCertRequest implements IMessageBuilder
{
  public AzureDpsRegisterCertRequest(
    String server,
    BCertificateAliasAndPassword alias,
    String scope, String systemGuid)
  {
    this.registrationHost = server;
    this.alias = alias;
    this.scope = scope;
    this.systemGuid = systemGuid;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // The body is {"registrationId":"<systemGuid>"}, so the same GUID appears both in the body and
    // in the URL path.
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);
    jsonSerializer.object();
    jsonSerializer.key(REGISTRATION_ID).value(systemGuid);
    jsonSerializer.endObject();
    stringWriter.flush();
    
    String urlString = "https://" + registrationHost + String.format(API_PATH, scope, systemGuid);
    URL url;
    try
    {
      url = new URL(urlString);
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for Azure DPS registration request url = [" + urlString + ']',
        log.isLoggable(Level.FINE) ? ex : null);
      // The JSON already built is discarded here, and callers receive null with nothing sent.
      return null;
    }
    // Each call makes a new UUID, so a retried registration is logged and sent under a different
    // x-activity-id.
    final String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending Azure DPS registration request message with correlation " + correlationId);

    Map<String, Object> requestHeaders = new HashMap<>();
    requestHeaders.put("x-activity-id", correlationId);
    requestHeaders.put(ACCEPT, "application/json");
    // Unlike the status request, this one is a PUT that sends a JSON body with its mime type set,
    // while Accept still asks for a JSON reply.
    return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.PUT, url, requestHeaders)
      .mimeType("application/json")
      .body(stringWriter.getBuffer().toString())
      .certificateAliasAndPassword(alias).build();
  }

  private static final Logger log = Logger.getLogger("cloudLink.auth.forge");
  private final String registrationHost;
  private final BCertificateAliasAndPassword alias;
  private final String scope;
  private final String systemGuid;
  private static final String ACCEPT = "Accept";
  private static final String API_PATH = "/%s/registrations/%s/register?api-version=2019-03-31";
  private static final String REGISTRATION_ID = "registrationId";
}
