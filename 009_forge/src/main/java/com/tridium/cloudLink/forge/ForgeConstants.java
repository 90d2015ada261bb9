/*
 * Holds shared constants for the Forge cloud link code. They cover platform and authenticator type
 * names, certificate and system id prefixes, service names, message size limits and the string
 * spellings of non-finite numbers. The private constructor blocks instances, so the values are
 * only reached statically.
 */
package com.tridium.cloudLink.forge;

/**
 * Defines constants used by classes in this library.
 *
 */
public final class ForgeConstants
{
  /**
   * Private constructor prevents construction of this utility class.
   */
  private ForgeConstants()
  {
  }

  public static final String CLOUD_LINK_FORGE_PLATFORM = "Forge";
  public static final String AUTH_PLATFORM_TYPE_RPK =
    "RpkAuthenticator";
  public static final String AUTH_PLATFORM_TYPE_CERT =
    "ForgeCertAuthenticator";
  public static final String FORGE_CERT_PREFIX = "Forge_";
  public static final String FORGE_CA_ALIAS = "ForgeDeviceCA";
  public static final String NIAGARA_SYSTEM_ID_PREFIX = "N4";
  public static final String GUID_SYSTEM_ID_PREFIX = "GUID";
  public static final String FILE_UPLOAD_SERVICE = "FileUploadService";
  public static final String IOT_HUB_SERVICE = "IoTHub";
  public static final String IOT_HUB_2_SERVICE = "IoTHub2";
  public static final String INVALID_AUTH_TYPE = "Invalid authenticator configured";
  /**
   * The file-upload minimum (1000000) is below this IoTHub maximum (2000000), which is below the
   * file-upload default (5000000).
   */
  public static final int IOTHUB_MAX_MESSAGE_SIZE = 2000000;
  public static final int FILE_UPLOAD_MIN_MESSAGE_SIZE = 1000000;
  public static final int FILE_UPLOAD_DEFAULT_MESSAGE_SIZE = 5000000;
  public static final String CORRELATION_ID = "correlationId";
  /**
   * These three strings match what Double.toString produces for positive infinity, negative
   * infinity and NaN.
   */
  public static final String POSITIVE_INFINITY = "Infinity";
  public static final String NEGATIVE_INFINITY = "-Infinity";
  public static final String NAN = "NaN";
}
