/*
 * Parses the service's reply to the bootstrap init request. The constructor always keeps the
 * status code. Only for a JSON body does it read the device code, user code and registration URL,
 * and it turns the relative expiry into an absolute time. For any other body those fields stay
 * null and the body is logged. isSuccessful then checks the status and the device code together.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

public class FederatedIdentityBootstrapResponse
{
  public FederatedIdentityBootstrapResponse(HttpResponseMessage message)
  {
    this.statusCode = message.getStatusCode();

    // Parameters after the media type, such as "; charset=utf-8", are ignored when matching.
    if (message.isJson())
    {
      JSONObject data = new JSONObject(message.getBodyAsString());
      this.deviceCode = data.getString(DEVICE_CODE);
      this.userCode = data.getString(USER_CODE);
      this.directRegistrationUrl = data.getString(DIRECT_REGISTRATION_URL);
      // The expiry is counted from the local clock when the reply is parsed, so
      // expirationTimeInSeconds of 900 gives the parse time plus 15 minutes.
      this.expiration = BAbsTime.now().add(BRelTime.makeSeconds(data.getInt(EXPIRATION_TIME_IN_SECONDS)));

      log.finest(() -> String.format(
        "Federated Identity Bootstrap response status = %d, Device Code = %s, User Code = %s, Registration URL = %s, Expiration = %s",
        statusCode, deviceCode, userCode, directRegistrationUrl, expiration));
    }
    else
    {
      // With a non-JSON body every getter except the status check returns null, so isSuccessful is
      // false.
      log.config(() -> String.format(BOOTSTRAP_ERROR_MSG_TEMPLATE, "application/json", message.getBodyAsString()));
    }
  }

  public boolean isSuccessful()
  {
    // For example, status 200 with deviceCode "" gives false, and so does status 201 with a device
    // code present.
    return statusCode == 200 && deviceCode != null && !deviceCode.isEmpty();
  }

  public String getDeviceCode()
  {
    return deviceCode;
  }

  public String getUserCode()
  {
    return userCode;
  }

  public String getRegistrationUrl()
  {
    return directRegistrationUrl;
  }

  public BAbsTime getExpirationTime()
  {
    return expiration;
  }


  protected static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  private final int statusCode;
  private String deviceCode;
  private String userCode;
  private String directRegistrationUrl;
  private BAbsTime expiration;

  private static final String DEVICE_CODE = "deviceCode";
  private static final String DIRECT_REGISTRATION_URL = "directRegistrationUrl";
  private static final String EXPIRATION_TIME_IN_SECONDS = "expirationTimeInSeconds";
  private static final String USER_CODE = "userCode";
  /**
   * The first %s takes the expected media type and the second takes the raw response body.
   */
  public static final String BOOTSTRAP_ERROR_MSG_TEMPLATE = "Federated Identity Bootstrap response body is not in %s format, response body is %s";
}
