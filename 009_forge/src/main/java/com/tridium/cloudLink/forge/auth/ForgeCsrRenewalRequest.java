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
import java.util.Collections;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builder class for the Forge certificate renewal request. It is authenticated by the system's
 * current certificate (mTLS); Forge answers with the renewed device certificate (see
 * ForgeCsrRenewalResponse).
 *
 */
public class ForgeCsrRenewalRequest implements IMessageBuilder
{
   /**
    * Constructor does not validate inputs.
    *
    * @param server Forge registration hostname
    * @param alias Keystore alias of the current certificate
    * @param csr certificate signing request for the system's new key pair
    */
   public ForgeCsrRenewalRequest(String server, String alias, NPKCS10CertificationRequest csr)
   {
      this.registrationHost = server;
      this.alias = alias;
      this.csr = csr;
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
         log.log(Level.INFO, "Unable to serialize Forge CSR renewal request", (log.isLoggable(Level.FINE)) ? e : null);
         // Returns null when the CSR cannot be encoded, so callers must check for null.
         return null;
      }
      jsonSerializer.endObject();
      stringWriter.flush();

      URL url;
      try
      {
         url = new URL("https://" + registrationHost + API_PATH);
      }
      catch (MalformedURLException e)
      {
         log.log(Level.INFO, "Unable to build URL for Forge CSR renewal request", (log.isLoggable(Level.FINE)) ? e : null);
         return null;
      }

      String correlationId = UUID.randomUUID().toString();

      log.config(() -> "Sending Forge CSR renewal request with correlation " + correlationId);
      return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url,
         Collections.singletonMap("x-activity-id", correlationId))
         .mimeType("application/json").body(stringWriter.getBuffer().toString()).certAlias(alias).build();
   }

   private final String registrationHost;
   private final String alias;
   private final NPKCS10CertificationRequest csr;

   private static final Logger log = Logger.getLogger("cloudLink.auth.forge");
   private static final String API_PATH = "/api/v2/systems/certificate/renew";
   private static final String CSR = "csr";
}
