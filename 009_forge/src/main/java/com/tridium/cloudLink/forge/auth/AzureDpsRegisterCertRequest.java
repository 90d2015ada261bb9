/*
 * Builds the HTTP PUT that asks Azure DPS to register this device and assign it a hub. The
 * constructor stores the host, certificate alias, scope and system guid. toMessage writes a JSON
 * body naming the guid as registrationId and forms the register URL. It returns an
 * HttpRequestMessage with that body, JSON headers, a fresh correlation id and the alias, or null
 * if the URL is malformed. The guid appears both in the URL path and in the body.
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

/**
 * This class encapsulates the HttpRequest for doing hub assignment.
 *
 */
public class AzureDpsRegisterCertRequest
  implements IMessageBuilder
{
  /**
   * Requests hub assignment from Azure DPS.
   * @param systemGuid The client system guid in the station.
   * @param alias The alias of the TLP in the KeyStore
   */
  public AzureDpsRegisterCertRequest( String server,
                                      String alias,
                                      String scope,
                                      String systemGuid )
  {
    this.registrationHost = server;
    this.alias = alias;
    this.scope = scope;
    this.systemGuid = systemGuid;
  }

  @Override
  public IMessage toMessage( boolean isFinal )
  {
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make( stringWriter );

    // The body is a one-field object, for guid g: {"registrationId":"g"}; the writer fills the
    // StringWriter, whose buffer later becomes the request body.
    jsonSerializer.object();
    jsonSerializer.key( REGISTRATION_ID ).value( systemGuid );
    jsonSerializer.endObject();
    
    stringWriter.flush();

    String urlString = "https://" + registrationHost + String.format( API_PATH, scope, systemGuid );
    URL url;

    try
    {
      url = new URL( urlString );
    }
    catch( MalformedURLException ex )
    {
      // The JSON body is already built at this point, so a bad URL discards it; callers must
      // handle the null return.
      log.log( Level.INFO, "Unable to build URL for Azure DPS registration request url = [" + urlString + ']', log.isLoggable( Level.FINE ) ? ex : null );
      return null;
    }

    String correlationId = UUID.randomUUID().toString();
    log.config( () -> "Sending Azure DPS registration request message with correlation " + correlationId );


    Map<String, Object> requestHeaders = new HashMap<>();
    requestHeaders.put( "x-activity-id", correlationId );
    requestHeaders.put( ACCEPT, "application/json" );

    // Unlike the status query, this is a PUT that sets an explicit application/json mime type and
    // a body.
    return new HttpRequestMessage.Builder( HttpRequestMessage.Method.PUT, url, requestHeaders )
                                 .mimeType( "application/json" )
                                 .body( stringWriter.getBuffer().toString() )
                                 .certAlias( alias )
                                 .build();
  }

  private final String registrationHost;
  private final String alias;
  private final String scope;
  private final String systemGuid;

  private final static Logger log = Logger.getLogger( "cloudLink.auth.forge" );

  private static final String REGISTRATION_ID = "registrationId";

  private static final String ACCEPT = "Accept";

  private static final String API_PATH = "/%s/registrations/%s/register?api-version=2019-03-31";
}
