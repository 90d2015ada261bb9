/*
 * Turns the HTTP response to a Forge bootstrap device authentication request into a device code, a
 * registration key and an expiry time. All of this is read once, in the constructor. If the body
 * is not JSON, all three stay null and isSuccessful returns false.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

public class ForgeBootstrapDeviceAuthResponse
{
  public ForgeBootstrapDeviceAuthResponse(HttpResponseMessage message)
  {
    this.statusCode = message.getStatusCode();
    // The header is looked up by the exact key "content-type". Its media type must be
    // "application/json"; parameters such as a charset are ignored.
    if (!message.isJson())
    {
      log.config(() -> String.format(BOOTSTRAP_ERROR_MSG_TEMPLATE, "application/json", message.getBodyAsString()));
      return;
    }

    // The body is parsed and read by key with no try block, so any parsing or lookup exception
    // propagates out of the constructor.
    JSONObject data = new JSONObject(message.getBodyAsString());

    this.deviceCode = data.getString(DEVICE_CODE);
    this.registrationKey = data.getString(REGISTRATION_KEY);
    BAbsTime now = BAbsTime.now();
    // expires_in is counted from the moment the response is parsed. For example, 900 received at
    // 10:00:00 gives an expiry of 10:15:00.
    this.expiration = now.add(BRelTime.makeSeconds(data.getInt(EXPIRATION_TIME_IN_SECONDS)));

    // device code and registration key are credentials and are not written to the log
    log.finest(() -> String.format("Forge bootstrap device authentication response status = %d, Device Code = %s, Registration Key = %s, Expiration = %s",
      statusCode, "****", "****", expiration));
  }

  public boolean isSuccessful()
  {
    // Success needs HTTP 201 and a non-empty device code. A 200 response, or a 201 with an empty
    // or missing code, counts as unsuccessful.
    return (statusCode == 201 && this.deviceCode != null && !this.deviceCode.isEmpty());
  }

  public String getDeviceCode()
  {
    return this.deviceCode;
  }

  public String getRegistrationKey()
  {
    return this.registrationKey;
  }

  public BAbsTime getExpirationTime()
  {
    return this.expiration;
  }

  protected  static final Logger log = Logger.getLogger("cloudLink.auth.forge");
  private final int statusCode;
  private String deviceCode;
  private String registrationKey;
  private BAbsTime expiration;

  public static final String BOOTSTRAP_ERROR_MSG_TEMPLATE = "Forge bootstrap device authentication response body is not in %s format, response body is %s";
  private static final String DEVICE_CODE = "device_code";
  private static final String EXPIRATION_TIME_IN_SECONDS = "expires_in";
  private static final String REGISTRATION_KEY = "registration_key";
}
