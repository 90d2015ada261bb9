package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.security.cert.X509Certificate;

/**
 * FederatedIdentityCsrResponse models the JSON response message from the Federated Identity
 * Service given a CSR request.
 */
public class FederatedIdentityCsrResponse
{
  /**
   * Constructor.
   *
   * @param message Response message
   */
  public FederatedIdentityCsrResponse(HttpResponseMessage message) throws Exception
  {
    // Thrown exceptions include certificate parse failures, so one bad entry fails the whole
    // response.
    this.statusCode = message.getStatusCode();

    // Match on "application/json", ignoring parameters such as "; charset=utf-8". For any other
    // content type, certificates and resultMessage stay null.
    if (message.isJson())
    {
      JSONObject data = new JSONObject(message.getBodyAsString());
      resultMessage = data.getString(MESSAGE);
      JSONArray certs = data.getJSONArray(RESPONSE);
      this.certificates = new X509Certificate[certs.length()];
      for (int lcv = 0; lcv < certs.length(); lcv++)
      {
        // The order of certificates follows the order of the response array.
        certificates[lcv] = NX509Certificate.make(certs.getString(lcv)).getCertificate();
      }
    }
  }


  /**
   * Checks whether the Federated Identity Service responded with success and returned
   * certificates.
   *
   * @return True if the request was successful false otherwise.
   */
  public boolean isSuccessful()
  {
    // A non-JSON reply leaves certificates null, so this is false. getCertificates can then return
    // null.
    return statusCode == 200 && certificates != null && certificates.length > 0;
  }

  public String getMessage()
  {
    return resultMessage;
  }

  public X509Certificate[] getCertificates()
  {
    return certificates;
  }


  private final int statusCode;
  private String resultMessage;
  private X509Certificate[] certificates;

  private static final String MESSAGE = "message";
  private static final String RESPONSE = "response";
}
