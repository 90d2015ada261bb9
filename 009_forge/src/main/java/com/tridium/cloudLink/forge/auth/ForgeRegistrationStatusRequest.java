/*
 * Builds the HTTPS GET that asks the Forge IoTHub adapter for a system's registration status, with
 * the system id as the last path segment. Each call carries a new x-activity-id correlation header
 * and the keystore alias. The request has no body and no MIME type.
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
 * Builder class for Forge IoTHub registration status request.
 *
 */
public class ForgeRegistrationStatusRequest implements IMessageBuilder
{
   /**
    * Constructor does not validate inputs.
    *
    * @param server IoTHub server hostname
    * @param systemId System id from DOP
    * @param certAlias Keystore CSR alias
    */
   public ForgeRegistrationStatusRequest(String server, String systemId, String certAlias)
   {
      this.registrationHost = server;
      this.systemId = systemId;
      this.certAlias = certAlias;
   }

   /** {@inheritDoc} */
   @Override
   public IMessage toMessage(boolean isFinal)
   {
      URL url;
      try
      {
         url = new URL("https://" + registrationHost + API_PATH + systemId);
      }
      catch (MalformedURLException e)
      {
         log.log(Level.INFO, "Unable to build URL for IoTHub registration status request", (log.isLoggable(Level.FINE)) ? e : null);
         // A URL that cannot be formed yields null instead of a message, so callers must check the
         // result before sending it.
         return null;
      }

      String correlationId = UUID.randomUUID().toString();

      log.config(() -> "Sending IoTHub registration status request with correlation " + correlationId);
      return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.GET, url,
         Collections.singletonMap("x-activity-id", correlationId))
         .certAlias(certAlias).build();
   }

   private final String registrationHost;
   private final String systemId;
   private final String certAlias;

   private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
   private static final String API_PATH = "/api/v1/forge-adapter/device/status/";
}
