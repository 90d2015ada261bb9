package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.points.CovRecord;

import javax.baja.sys.BIObject;

/**
 * ICloudLinkMessageHandler for point value messages to cloud.
 */
public interface ISendPointValuesHandler extends ICloudLinkMessageHandler<Boolean>
{
  /**
   * Adds the current value of a point (or other object).
   *
   @return payload size of the message so far
   */
  int add(BIObject value);

  /**
   * Adds a recorded change of value.
   *
   @return payload size of the message so far
   */
  int add(CovRecord value);

  /**
   * Does this message have data for cloud consumption.
   */
  boolean hasData();

  static String getOperationId()
  {
    return "sendPointValues";
  }
}
