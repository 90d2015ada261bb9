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
 * Builder class for the Forge device authentication token request. It is polled with the device
 * code from the bootstrap response until a user has claimed the system; Forge then answers with
 * the access token and the device guid.
 *
 */
public class ForgeDeviceAuthTokenRequest implements IMessageBuilder
{
   /**
    * Constructor does not validate inputs.
    *
    * @param server Forge registration hostname
    * @param systemType type of the system being registered
    * @param deviceCode device code from the bootstrap response
    */
   public ForgeDeviceAuthTokenRequest(String server, String systemType, String deviceCode)
   {
      this.registrationHost = server;
      this.systemType = systemType;
      this.deviceCode = deviceCode;
   }

   /** {@inheritDoc} */
   @Override
   public IMessage toMessage(boolean isFinal)
   {
      StringWriter stringWriter = new StringWriter();
      JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);
      jsonSerializer.object();
      jsonSerializer.key(SYSTEM_TYPE).value(systemType);
      jsonSerializer.key(DEVICE_CODE).value(deviceCode);
      jsonSerializer.endObject();
      stringWriter.flush();

      URL url;
      try
      {
         url = new URL("https://" + registrationHost + API_PATH);
      }
      catch (MalformedURLException e)
      {
         log.log(Level.INFO, "Unable to build URL for Forge device authentication token request", (log.isLoggable(Level.FINE)) ? e : null);
         // Returns null on a malformed URL, so callers must check for null.
         return null;
      }

      String correlationId = UUID.randomUUID().toString();

      log.config(() -> "Sending Forge device authentication token request with correlation " + correlationId);
      return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url,
         Collections.singletonMap("x-activity-id", correlationId))
         .mimeType("application/json").body(stringWriter.getBuffer().toString()).build();
   }

   private final String registrationHost;
   private final String systemType;
   private final String deviceCode;

   private static final Logger log = Logger.getLogger("cloudLink.auth.forge");
   private static final String API_PATH = "/api/v2/systems/device/token";
   private static final String DEVICE_CODE = "device_code";
   private static final String SYSTEM_TYPE = "system_type";
}
