package com.tridium.azureUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads device connection strings and makes Azure IoT hub SAS tokens:
 * "SharedAccessSignature sr={resource}&sig={signature}&se={expiry}", where resource is the
 * URL-encoded "{host}/devices/{deviceId}", expiry is in seconds since the epoch and signature is
 * the URL-encoded base64 HMAC-SHA256 of "{resource}\n{expiry}" keyed with the decoded shared
 * access key.
 */
public final class AzureIotSasTokenUtils
{
  private AzureIotSasTokenUtils() {}

  /**
   * Reads a device connection string, "HostName=...;DeviceId=...;SharedAccessKey=...". The user
   * name is the device id. Strings for a shared access policy (SharedAccessKeyName) or a module
   * (ModuleId) sign other resources and are refused.
   */
  public static AzureSasTokenParameters getParametersForConnectionString(String connectionString, String apiVersion)
    throws AzureSasException
  {
    if (connectionString == null || connectionString.trim().isEmpty())
    {
      throw new AzureSasException("The connection string is empty");
    }

    Map<String, String> values = new HashMap<>();
    for (String part : connectionString.split(";"))
    {
      part = part.trim();
      if (part.isEmpty())
      {
        continue;
      }
      // Base64 keys end in '=', so only the first '=' separates the name from the value.
      int split = part.indexOf('=');
      if (split < 1)
      {
        throw new AzureSasException("The connection string has a part that is not name=value");
      }
      values.put(part.substring(0, split).trim(), part.substring(split + 1).trim());
    }

    if (values.containsKey(SHARED_ACCESS_KEY_NAME) || values.containsKey(MODULE_ID))
    {
      throw new AzureSasException("Only device connection strings are supported (no SharedAccessKeyName or ModuleId)");
    }
    String host = required(values, HOST_NAME);
    String deviceId = required(values, DEVICE_ID);
    BPassword key = BPassword.make(required(values, SHARED_ACCESS_KEY));
    BAzureSasTokenParameters.decodeKey(key);
    return new AzureSasTokenParameters(host, deviceId, deviceId, key, apiVersion);
  }

  /**
   * Makes a token for the device of the parameters, signed with the shared access key stored under
   * storeKey, valid for one day from now.
   */
  public static BAzureIotSasToken generateSasToken(BAzureSasTokenParameters parameters, String storeKey)
    throws AzureSasException
  {
    byte[] key = parameters.getKey(storeKey);
    long expiry = (System.currentTimeMillis() + TOKEN_TIME_TO_LIVE.getMillis()) / 1000L;
    String resource = encode(parameters.getAzureHost() + "/devices/" + parameters.getAzureDeviceId());

    byte[] signature;
    try
    {
      Mac mac = Mac.getInstance(HMAC);
      mac.init(new SecretKeySpec(key, HMAC));
      signature = mac.doFinal((resource + "\n" + expiry).getBytes(StandardCharsets.UTF_8));
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      throw new AzureSasException("Cannot sign the SAS token", e);
    }

    String token = String.format("SharedAccessSignature sr=%s&sig=%s&se=%d",
      resource, encode(Base64.getEncoder().encodeToString(signature)), expiry);
    return new BAzureIotSasToken(token, BAbsTime.make(expiry * 1000L));
  }

  private static String required(Map<String, String> values, String name)
  {
    String value = values.get(name);
    if (value == null || value.isEmpty())
    {
      throw new AzureSasException("The connection string has no " + name);
    }
    return value;
  }

  private static String encode(String s)
  {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /**
   * Longer than the longest advanceRenewal of the authenticator (one hour), so a new token is
   * always due after it is made.
   */
  private static final BRelTime TOKEN_TIME_TO_LIVE = BRelTime.makeHours(24);
  private static final String HMAC = "HmacSHA256";
  private static final String HOST_NAME = "HostName";
  private static final String DEVICE_ID = "DeviceId";
  private static final String SHARED_ACCESS_KEY = "SharedAccessKey";
  private static final String SHARED_ACCESS_KEY_NAME = "SharedAccessKeyName";
  private static final String MODULE_ID = "ModuleId";
}
