package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This object holds the renewed device certificate returned by Forge. The rest of the chain is
 * unchanged by a renewal.
 */
public class ForgeCsrRenewalResponse
{
   /**
    * Parses only when a content-type value is "application/json", as ForgeCsrResponse
    * does. If parsing fails the certificate stays null, so isSuccessful() reports false.
    */
   public ForgeCsrRenewalResponse(HttpResponseMessage response)
   {
      statusCode = response.getStatusCode();

      if (response.isJson())
      {
         try
         {
            JSONObject responseBody = new JSONObject(response.getBodyAsString());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The field is wrapped in a PKCS7 PEM frame, as in the CSR response.
            deviceCert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(String.format(CERT_WRAPPER,
               responseBody.getString(DEVICE_CERTIFICATE)).getBytes(StandardCharsets.UTF_8)));

            log.finest(() -> String.format("Forge CSR renewal response status = %d, Device cert = %s", statusCode, deviceCert));
         }
         catch (Exception e)
         {
            log.log(Level.INFO, "Error processing Forge CSR renewal response", (log.isLoggable(Level.FINE)) ? e : null);
         }
      }
      else
      {
         log.config(() -> String.format(ERROR_MSG_TEMPLATE, "application/json", response.getBodyAsString()));
      }
   }

   public boolean isSuccessful()
   {
      return (statusCode == 200) && (deviceCert != null);
   }

   /**
    * Returns null when parsing did not reach the certificate.
    */
   public X509Certificate getDeviceCert()
   {
      return deviceCert;
   }

   private final int statusCode;
   private X509Certificate deviceCert;

   private static final Logger log = Logger.getLogger("cloudLink.auth.forge");
   private static final String CERT_WRAPPER = "-----BEGIN PKCS7-----\n%s\n-----END PKCS7-----";
   private static final String DEVICE_CERTIFICATE = "device_leaf_certificate";
   private static final String ERROR_MSG_TEMPLATE =
      "Forge CSR renewal response body is not in %s format, response body is %s";
}
