/*
 * Builds the HTTPS POST that registers a system with the Forge IoTHub adapter. Each toMessage call
 * serializes four values from the authenticator into a JSON object and forms the URL from the host
 * and a fixed path. It also tags the request with a fresh correlation id in the x-activity-id
 * header. The isFinal flag is not used.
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

/**
 * Builder class for Forge IoTHub registration requests.
 *
 */
public class ForgeRegistrationRequest implements IMessageBuilder
{
   /**
    * Constructor does not validate inputs.
    *
    * @param server IoTHub server hostname
    * @param authenticator DOP
    * @param certAlias Keystore CSR alias
    */
   public ForgeRegistrationRequest(String server, BRpkAuthenticator authenticator, String certAlias)
   {
      this.registrationHost = server;
      this.authenticator = authenticator;
      this.certAlias = certAlias;
   }

   /** {@inheritDoc} */
   @Override
   public IMessage toMessage(boolean isFinal)
   {
      StringWriter jsonWriter = new StringWriter();
      JSONWriter content = QuickJSONWriter.make(jsonWriter);
      // Values are read from the authenticator on every call, so a message reflects the
      // authenticator's state when the message is built, not when this builder was created.
      content.object();
      content.key(SYSTEM_OWNERSHIP_CODE).value(authenticator.getSystemOwnershipCode());
      content.key(SYSTEM_ID).value(authenticator.getSystemId());
      content.key(SYSTEM_PUBLIC_KEY).value(authenticator.getSystemPublicKey());
      content.key(SYSTEM_TYPE).value(authenticator.getSystemType());
      content.endObject();
      jsonWriter.flush();

      URL url;
      try
      {
         url = new URL("https://" + registrationHost + API_PATH);
      }
      catch (MalformedURLException e)
      {
         log.log(Level.INFO, "Unable to build URL for IoTHub registration request", (log.isLoggable(Level.FINE)) ? e : null);
         // Callers get null rather than an exception when the URL cannot be formed, and the JSON
         // body built above is discarded.
         return null;
      }

      // A new UUID per message lets the log line be matched with the request that carries the same
      // header value.
      String correlationId = UUID.randomUUID().toString();

      log.config(() -> "Sending IoTHub registration request with correlation " + correlationId);
      return new HttpRequestMessage.HttpRequestMessageBuilder(HttpRequestMessage.HttpMethod.POST, url,
         Collections.singletonMap("x-activity-id", correlationId))
         .mimeType("application/json").certAlias(certAlias).body(jsonWriter.getBuffer().toString()).build();
   }

   private final BRpkAuthenticator authenticator;
   private final String registrationHost;
   private final String certAlias;

   /**
    * This builder logs under cloudLink.auth.federated, not under the forge logger used by the
    * response classes.
    */
   private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
   private static final String SYSTEM_OWNERSHIP_CODE = "systemOwnershipCode";
   private static final String SYSTEM_ID = "systemId";
   private static final String SYSTEM_PUBLIC_KEY = "systemPublicKey";
   private static final String SYSTEM_TYPE = "systemType";
   private static final String API_PATH = "/api/v1/forge-adapter/device/register";
}
