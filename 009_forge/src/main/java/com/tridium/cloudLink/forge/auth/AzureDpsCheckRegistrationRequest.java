/*
 * Builds the HTTP GET that asks Azure DPS for the state of a registration operation whose id is
 * passed in. The constructor only stores the host, certificate alias, scope, system guid and
 * operation id. toMessage combines them into the request URL, adds a fresh correlation header and
 * returns an HttpRequestMessage that carries the key store alias. It returns null when the URL
 * cannot be formed.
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

/**
 * This class encapsulates the HttpRequest for querying the status of a hub assignment.
 *
 */
public class AzureDpsCheckRegistrationRequest
  implements IMessageBuilder
{

  /**
   * Requests to query the status of the registration on the DPS.
   * @param alias The alias of the TLP in the KeyStore
   */
  public AzureDpsCheckRegistrationRequest( String server,
                                           String alias,
                                           String scope,
                                           String systemGuid,
                                           String operationId )
  {
    this.registrationHost = server;
    this.alias = alias;
    this.scope = scope;
    this.systemGuid = systemGuid;
    this.operationId = operationId;
  }

  @Override
  public IMessage toMessage( boolean isFinal )
  {
    String urlString = "https://" + registrationHost + String.format( API_PATH, scope, systemGuid, operationId );
    URL url;

    try
    {
      url = new URL( urlString );
    }
    catch( MalformedURLException ex )
    {

      // The exception is attached only when FINE logging is on, so normal logs hold just the URL;
      // callers must handle the null return.
      log.log( Level.INFO, "Unable to build URL for Azure DPS registration status request url = [" + urlString + ']', log.isLoggable( Level.FINE ) ? ex : null );
      return null;
    }

    // A new random id is made on each call, sent as x-activity-id and logged, so this log line can
    // be matched to the request.
    String correlationId = UUID.randomUUID().toString();
    log.config( () -> "Sending Azure DPS registration status request message with correlation " + correlationId );

    Map<String, Object> requestHeaders = new HashMap<>();
    requestHeaders.put( "x-activity-id", correlationId );
    requestHeaders.put( ACCEPT, "application/json" );

    // No body or mime type is set for this GET; certAlias passes the key store alias on to the
    // transport.
    return new HttpRequestMessage.Builder( HttpRequestMessage.Method.GET, url, requestHeaders )
                                 .certAlias( alias )
                                 .build();
  }

  private final String registrationHost;
  private final String alias;
  private final String scope;
  private final String systemGuid;
  private final String operationId;

  private final static Logger log = Logger.getLogger( "cloudLink.auth.forge" );

  private static final String ACCEPT = "Accept";

  private static final String API_PATH = "/%s/registrations/%s/operations/%s?api-version=2019-03-31";
}
