/*
 * Parses a device-registration reply: the constructor records the HTTP status and, only for a JSON
 * body, the deviceUuid field; isSuccessful then requires status 200 and a non-empty uuid.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.logging.Logger;

public class FederatedIdentityDeviceUuidResponse
{
  public FederatedIdentityDeviceUuidResponse(HttpResponseMessage responseMessage)
  {
    statusCode = responseMessage.getStatusCode();
    // The media type of each header value is compared, ignoring parameters such as charset.
    if (responseMessage.isJson())
    {
      JSONObject data = new JSONObject(responseMessage.getBodyAsString());
      Object tmp = data.opt(DEVICE_UUID);
      // A missing key or JSON null both give null; other values are turned into text, so a numeric
      // 42 becomes "42".
      deviceUuid = (tmp != null && tmp != JSONObject.NULL) ? tmp.toString() : null;

      log.finest(() -> String.format("Federated Identity Device UUID response status = %d, Device UUID = %s", statusCode, deviceUuid));
    }
    else
    {
      // deviceUuid stays null here, so isSuccessful is false even for a 200 reply.
      log.config(() -> String.format(DEVICE_UUID_ERROR_MSG_TEMPLATE, "application/json", responseMessage.getBodyAsString()));
    }
  }

  public boolean isSuccessful()
  {
    // For example, status 200 with uuid "" fails, as does status 201 with a valid uuid.
    return statusCode == HttpURLConnection.HTTP_OK && deviceUuid != null && !deviceUuid.isEmpty();
  }

  public String getDeviceUuid()
  {
    return deviceUuid;
  }

  protected static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  // Private fields
  private final int statusCode;
  private String deviceUuid;

  // Constants
  private static final String DEVICE_UUID = "deviceUuid";

  public static final String DEVICE_UUID_ERROR_MSG_TEMPLATE = "Federated Identity Device UUID response body is not in %s format, response body is %s";
}
