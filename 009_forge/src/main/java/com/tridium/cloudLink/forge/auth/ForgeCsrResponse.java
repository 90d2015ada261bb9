/*
 * Turns the HTTP reply to a Forge certificate signing request into a three-certificate chain plus
 * DPS and connection-path settings. The constructor does all the work. It records the status code
 * and, for JSON bodies, parses the device, intermediate and root certificates in that order. It
 * then reads the DPS endpoint, the DPS scope and the system connection path. Callers check
 * isSuccessful() before using getCertChain() or the string getters, since fields can be left null.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This object holds the device certificate chain in the order of device certificate, intermediate
 * CA and root CA
 */
public class ForgeCsrResponse
{
   /**
    * Parses only when a content-type value is "application/json", with or without parameters
    * such as a charset. If any parse step fails, the fields it had not yet reached stay null, so
    * isSuccessful() reports false.
    */
   public ForgeCsrResponse(HttpResponseMessage response)
   {
      statusCode = response.getStatusCode();

      if (response.isJson())
      {
         try
         {
            JSONObject responseBody = new JSONObject(response.getBodyAsString());
            // One X.509 factory serves all three certificates. Each body value is wrapped in the
            // PKCS7 header and footer of CERT_WRAPPER and encoded as UTF-8 before it is parsed.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream stream = new ByteArrayInputStream(String.format(CERT_WRAPPER,
               responseBody.getString(DEVICE_CERTIFICATE)).getBytes(StandardCharsets.UTF_8));
            deviceCert = (X509Certificate)cf.generateCertificate(stream);
            stream = new ByteArrayInputStream(String.format(CERT_WRAPPER,
               responseBody.getString(ISSUER_CERTIFICATE)).getBytes(StandardCharsets.UTF_8));
            issuerCert = (X509Certificate)cf.generateCertificate(stream);
            stream = new ByteArrayInputStream(String.format(CERT_WRAPPER,
               responseBody.getString(ROOT_CERTIFICATE)).getBytes(StandardCharsets.UTF_8));
            rootCert = (X509Certificate)cf.generateCertificate(stream);
            dpsEndpoint = responseBody.optString(DPS_ENDPOINT);
            dpsEndpoint = dpsEndpoint.contains("://") ? dpsEndpoint.split("://", 2)[1] : dpsEndpoint;
            dpsScope = responseBody.optString(DPS_SCOPE);
            systemConnectionPath = responseBody.optString(SYSTEM_CONNECTION_PATH);

            log.finest(() -> String.format("Forge CSR response status = %d, Device cert = %s", statusCode, deviceCert));
         }
         catch (Exception e)
         {
            // Any exception from JSON or certificate parsing stops here, so the constructor does
            // not throw it. The stack trace is attached only when FINE logging is enabled.
            log.log(Level.INFO, "Error processing Forge CSR response", (log.isLoggable(Level.FINE)) ? e : null);
         }
      }
      else
      {
         // Unlike the token and connections responses, this path writes the raw response body into
         // the log.
         log.config(() -> String.format(ERROR_MSG_TEMPLATE, "application/json", response.getBodyAsString()));
      }
   }

   public boolean isSuccessful()
   {
      // The DPS values and the connection path are not part of this check.
      return (statusCode == 200) && (deviceCert != null) && (issuerCert != null) && (rootCert != null);
   }

   public X509Certificate[] getCertChain()
   {
      // A new array is built on each call, in device, intermediate, root order. Entries are null
      // when parsing stopped before reaching them.
      return new X509Certificate[] { deviceCert, issuerCert, rootCert };
   }

   public String getDpsEndpoint()
   {
      return dpsEndpoint;
   }

   public String getDpsScope()
   {
      return dpsScope;
   }

   public String getSystemConnectionPath()
   {
      return systemConnectionPath;
   }

   private final int statusCode;
   private X509Certificate deviceCert;
   private X509Certificate issuerCert;
   private X509Certificate rootCert;
   private String dpsEndpoint;
   private String dpsScope;
   private String systemConnectionPath;

   private static final Logger log = Logger.getLogger("cloudLink.auth.forge");
   private static final String CERT_WRAPPER = "-----BEGIN PKCS7-----\n%s\n-----END PKCS7-----";
   private static final String DEVICE_CERTIFICATE = "device_leaf_certificate";
   private static final String DPS_ENDPOINT = "dps_global_endpoint";
   private static final String DPS_SCOPE = "dps_id_scope";
   private static final String ERROR_MSG_TEMPLATE =
      "Forge CSR response body is not in %s format, response body is %s";
   private static final String ISSUER_CERTIFICATE = "intermediate_ca_certificate";
   private static final String ROOT_CERTIFICATE = "root_ca_certificate";
   private static final String SYSTEM_CONNECTION_PATH = "system_connection_path";
}
