package com.tridium.clUtils.device;

import java.util.Map;

import javax.baja.driver.BDevice;

/**
 * Gives the data describing a device, keyed by name.
 */
public interface IDeviceInfoHelper
{
  Map<String, Object> getDeviceData(BDevice device);
}
