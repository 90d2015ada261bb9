/*
 * Builds the HTTPS POST that fetches a system's connection details from Forge at a fixed path. It
 * sets only the keystore alias, a JSON MIME type and a new x-activity-id correlation header; no
 * body is added.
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

/**
 * Builder class for Forge IoTHub connections info request.
 *
 */
public class ForgeSystemConnectionsRequest implements IMessageBuilder
{
   /**
    * Constructor does not validate inputs.
    *
    * @param server IoTHub server hostname
    * @param alias Keystore CSR alias
    */
   public ForgeSystemConnectionsRequest(String server, String alias)
   {
      this.registrationHost = server;
      this.alias = alias;
   }

   /** {@inheritDoc} */
   @Override
   public IMessage toMessage(boolean isFinal)
   {
      URL url;
      try
      {
         url = new URL("https://" + registrationHost + API_PATH);
      }
      catch (MalformedURLException e)
      {
         log.log(Level.INFO, "Unable to build URL for Forge connection info request", (log.isLoggable(Level.FINE)) ? e : null);
         // Returns null rather than throwing when the URL is malformed.
         return null;
      }

      // Each call gets its own random correlation id, which is written both to the header and to
      // the log line.
      String correlationId = UUID.randomUUID().toString();

      log.config(() -> "Sending Forge connection info request with correlation " + correlationId);
      return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url,
         Collections.singletonMap("x-activity-id", correlationId))
         .mimeType("application/json").certAlias(alias).build();
   }

   private final String registrationHost;
   private final String alias;

   private static final Logger log = Logger.getLogger("cloudLink.auth.forge");
   private static final String API_PATH = "/api/v2/systems/connections";
}
