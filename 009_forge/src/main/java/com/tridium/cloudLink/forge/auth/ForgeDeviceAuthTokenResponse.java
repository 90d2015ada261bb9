/*
 * Reads Forge's reply to a device token request into the access token, device guid, API key and an
 * absolute expiry time. Parsing happens in the constructor and only for JSON bodies. A 202 reply
 * means the device is not yet claimed and leaves every field except the status code null. When
 * isSuccessful() is false, callers use getStatusCode() to tell an unclaimed device from a failure.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONObject;

import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

/**
 * This object holds the device authentication token, device guid, API key and token expiration
 * time returned by Forge.
 */
public class ForgeDeviceAuthTokenResponse
{
   public ForgeDeviceAuthTokenResponse(HttpResponseMessage response)
   {
      statusCode = response.getStatusCode();
      if (response.isJson())
      {
         // Returning here keeps the other fields null, so isSuccessful() fails while
         // getStatusCode() still reports 202.
         if (statusCode == 202)
         {
            log.config("Device not yet claimed");
            return;
         }
         // Parsing is not wrapped in a try block, so any exception thrown while reading the body
         // propagates out of the constructor.
         JSONObject responseBody = new JSONObject(response.getBodyAsString());
         accessToken = responseBody.getString(ACCESS_TOKEN);
         // Expiry is counted from when this object is built, not from when Forge issued the token:
         // an expires_in of 3600 gives now plus one hour.
         expiration = BAbsTime.now().add(BRelTime.makeSeconds(responseBody.getInt(EXPIRATION_TIME_IN_SECONDS)));
         deviceGuid = responseBody.getString(DEVICE_ID);
         apiKey = responseBody.getString(API_KEY);

         log.finest(() -> String.format("Forge device authentication token response status = %d, Device guid = %s, Expiration = %s", statusCode, deviceGuid, expiration));
      }
      else
      {
         // the body may carry the access token and API key, so it is not logged
         log.config(() -> String.format(ERROR_MSG_TEMPLATE, "application/json", "<omitted>"));
      }
   }

   public boolean isSuccessful()
   {
      // The API key and expiry are not checked; only a 200 status with a non-empty token and a
      // non-empty guid passes.
      return (statusCode == 200) && (accessToken != null) && (!accessToken.isEmpty()) && (deviceGuid != null) && (!deviceGuid.isEmpty());
   }

   public String getDeviceGuid()
   {
      return deviceGuid;
   }

   public String getAccessToken()
   {
      return accessToken;
   }

   public BAbsTime getExpirationTime()
   {
      return expiration;
   }

   public String getApiKey()
   {
      return apiKey;
   }

   public int getStatusCode()
   {
      return statusCode;
   }

   protected static final Logger log = Logger.getLogger("cloudLink.auth.forge");
   private final int statusCode;
   private String deviceGuid;
   private String accessToken;
   private String apiKey;
   private BAbsTime expiration;

   private static final String ERROR_MSG_TEMPLATE =
      "Forge device authentication token response body is not in %s format, response body is %s";
   private static final String ACCESS_TOKEN = "access_token";
   private static final String API_KEY = "kong_api_key";
   private static final String DEVICE_ID = "device_id";
   private static final String EXPIRATION_TIME_IN_SECONDS = "expires_in";
}
