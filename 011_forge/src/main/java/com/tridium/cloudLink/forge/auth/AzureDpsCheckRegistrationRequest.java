/*
 * Builds an authenticated GET request that asks Azure DPS for the status of one registration
 * operation. The URL is built from the host, scope, system GUID and operation id. The request
 * carries the certificate alias for client authentication and a new correlation header. toMessage
 * returns null instead of a message when the URL cannot be formed.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BCertificateAliasAndPassword;

public class AzureDpsCheckRegistrationRequest implements IMessageBuilder
{
  public AzureDpsCheckRegistrationRequest(
    String server,
    BCertificateAliasAndPassword alias,
    String scope,
    String systemGuid,
    String operationId)
  {
    this.registrationHost = server;
    this.alias = alias;
    this.scope = scope;
    this.systemGuid = systemGuid;
    this.operationId = operationId;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    String urlString = "https://" + registrationHost + String.format(API_PATH, scope, systemGuid, operationId);
    URL url;
    try
    {
      url = new URL(urlString);
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for Azure DPS registration status request url = [" + urlString + ']',
        log.isLoggable(Level.FINE) ? ex : null);
      // Callers must treat null as "nothing to send". The stack trace is logged only when FINE
      // logging is enabled.
      return null;
    }
    // A new UUID is made on every call, so each status poll has its own x-activity-id.
    final String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending Azure DPS registration status request message with correlation " + correlationId);

    Map<String, Object> requestHeaders = new HashMap<>();
    requestHeaders.put("x-activity-id", correlationId);
    requestHeaders.put(ACCEPT, "application/json");
    return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.GET, url, requestHeaders)
      .certificateAliasAndPassword(alias)
      .build();
  }

  private static final Logger log = Logger.getLogger("cloudLink.auth.forge");
  private final String registrationHost;
  private final BCertificateAliasAndPassword alias;
  private final String scope;
  private final String systemGuid;
  private final String operationId;
  private static final String ACCEPT = "Accept";
  private static final String API_PATH = "/%s/registrations/%s/operations/%s?api-version=2019-03-31";
}
