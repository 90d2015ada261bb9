/*
 * Defines the string keys of a station's device-data map and the fixed protocol and manufacturer
 * values; the private constructor keeps the class from being instantiated.
 */
package com.tridium.clUtilsNiagara.util;

public final class NiagaraDeviceConstants
{
  private NiagaraDeviceConstants() {}

  public static final String HOST_MODEL = "host-model";
  public static final String HOST_MODEL_VERSION = "host-model-version";
  public static final String VERSION = "version";
  public static final String REMOTE_HOST = "remote-host";
  /**
   * The location and description keys are also used as slot names when those values are read from
   * a station.
   */
  public static final String LOCATION = "location";
  public static final String DESCRIPTION = "description";
  public static final String TYPE = "type";
  public static final String PROTOCOL = "protocol";
  /**
   * Written unchanged for every station.
   */
  public static final String PROTOCOL_VALUE = "Fox";
  public static final String MANUFACTURER = "manufacturer";
  public static final String MANUFACTURER_VALUE = "Tridium";
  public static final String MODEL = "model";
  public static final String FIRMWARE_VERSION = "firmware-version";
  public static final String SOFTWARE_VERSION = "software-version";
  public static final String TECHNICAL_ADDRESS = "technical-address";
  public static final String PROPERTIES = "properties";
}
