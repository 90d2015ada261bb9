/*
 * Builds the POST request that starts device registration with the federated identity service. The
 * JSON body holds the host id, a flag for whether a station name is present, and the name itself,
 * and it is sent over HTTPS to the init path on the configured host. The fields are fixed at
 * construction, so repeated toMessage calls differ only in their correlation id; the isFinal
 * argument is not used.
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

public class FederatedIdentityBootstrapRequest implements IMessageBuilder
{
  /**
   * Constructor.
   *
   * @param server The federated identity host
   * @param name The station name
   * @param hostId The host id of the station
   */
  public FederatedIdentityBootstrapRequest(String server, String name, String hostId)
  {
    this.stationName = name;
    this.hostId = hostId;
    this.federatedIdentityHost = server;
  }

  /**
   * Builds the init bootstrap HTTP request with its JSON payload.
   *
   * @return Initialization request message
   */
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter); // Not thread safe
    jsonSerializer.object();
    jsonSerializer.key(HOST_ID).value(hostId);
    // The flag is false for a null or empty name and true for any other, so a name of "A" gives
    // true.
    jsonSerializer.key(EXISTS).value(stationName != null && !stationName.isEmpty());
    jsonSerializer.key(STATION_NAME).value(stationName);
    jsonSerializer.endObject();
    stringWriter.flush();


    URL url = null;
    try
    {
      url = new URL("https://" + federatedIdentityHost + API_PATH);
    }
    catch (MalformedURLException ex)
    {
      // On failure no message is built; the error is raised to the caller.
      log.log(Level.INFO,"Unable to build URL for federated identity init bootstrap",
        log.isLoggable(Level.FINE) ? ex : null);
      throw new IllegalStateException("Unable to build URL for federated identity init bootstrap", ex);
    }

    // A fresh id on every call, sent as the x-activity-id header and logged, so each request can
    // be matched with its log line.
    String correlationId = UUID.randomUUID().toString();

    log.config(() -> "Sending init bootstrap message with correlation " + correlationId);

    // The only header is the correlation id, and the map from Collections.singletonMap cannot be
    // changed afterwards.
    return new HttpRequestMessage.Builder(
      HttpRequestMessage.Method.POST, url, Collections.singletonMap("x-activity-id", correlationId))
      .mimeType("application/json")
      .body(stringWriter.getBuffer().toString())
      .build();
  }

  private final String stationName;
  private final String hostId;
  private final String federatedIdentityHost;


  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");


  private static final String HOST_ID = "niagaraHostId";
  private static final String EXISTS = "niagaraStationExists";
  private static final String STATION_NAME = "niagaraStationName";
  private static final String API_PATH = "/api/v1/deviceregistration/init";
}
