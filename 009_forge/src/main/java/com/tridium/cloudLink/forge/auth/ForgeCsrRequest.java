package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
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
 * Builder class for the Forge CSR request of a newly registered system. It is authorized by the
 * access token from the device authentication token response; Forge answers with the signed
 * certificate chain (see ForgeCsrResponse).
 *
 */
public class ForgeCsrRequest implements IMessageBuilder
{
   /**
    * Constructor does not validate inputs.
    *
    * @param server Forge registration hostname
    * @param systemGuid the system guid Forge assigned
    * @param accessToken access token from the device authentication token response
    * @param csr certificate signing request for the system's new key pair
    * @param systemType type of the system
    * @param systemId id of the system (host id)
    */
   public ForgeCsrRequest(String server, String systemGuid, String accessToken, NPKCS10CertificationRequest csr,
                          String systemType, String systemId)
   {
      this.registrationHost = server;
      this.systemGuid = systemGuid;
      this.accessToken = accessToken;
      this.csr = csr;
      this.systemType = systemType;
      this.systemId = systemId;
   }

   /** {@inheritDoc} */
   @Override
   public IMessage toMessage(boolean isFinal)
   {
      StringWriter stringWriter = new StringWriter();
      JSONWriter jsonSerializer = QuickJSONWriter.make(stringWriter);
      jsonSerializer.object();
      try
      {
         jsonSerializer.key(CSR).value(csr.encodeToString());
      }
      catch (Exception e)
      {
         log.log(Level.INFO, "Unable to serialize Forge CSR request", (log.isLoggable(Level.FINE)) ? e : null);
         // Returns null when the CSR cannot be encoded, so callers must check for null.
         return null;
      }
      jsonSerializer.key(SYSTEM_GUID).value(systemGuid);
      jsonSerializer.key(SYSTEM_TYPE).value(systemType);
      jsonSerializer.key(SYSTEM_ID).value(systemId);
      jsonSerializer.endObject();
      stringWriter.flush();

      URL url;
      try
      {
         url = new URL("https://" + registrationHost + API_PATH);
      }
      catch (MalformedURLException e)
      {
         log.log(Level.INFO, "Unable to build URL for Forge CSR request", (log.isLoggable(Level.FINE)) ? e : null);
         return null;
      }

      String correlationId = UUID.randomUUID().toString();

      Map<String, Object> requestHeaders = new HashMap<>();
      requestHeaders.put("x-activity-id", correlationId);
      requestHeaders.put("Authorization", "Bearer " + accessToken);

      log.config(() -> "Sending Forge CSR request with correlation " + correlationId);
      // No client certificate: the one requested here is the system's first.
      return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, requestHeaders)
         .mimeType("application/json").body(stringWriter.getBuffer().toString()).build();
   }

   private final String registrationHost;
   private final String systemGuid;
   private final String accessToken;
   private final NPKCS10CertificationRequest csr;
   private final String systemType;
   private final String systemId;

   private static final Logger log = Logger.getLogger("cloudLink.auth.forge");
   private static final String API_PATH = "/api/v2/systems/certificate";
   private static final String CSR = "csr";
   private static final String SYSTEM_GUID = "device_id";
   private static final String SYSTEM_ID = "system_id";
   private static final String SYSTEM_TYPE = "system_type";
}
