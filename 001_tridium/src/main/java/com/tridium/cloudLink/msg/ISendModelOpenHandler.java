package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import java.util.Map;

/**
 * ICloudLinkMessageHandler for the message that opens a model export in the cloud.
 */
public interface ISendModelOpenHandler extends ICloudLinkMessageHandler<Map<String, Object>>
{
  /**
   * Set any properties that need to be applied to accompany the message
   *
   @param p entry Properties
   */
  void setProperties(Map<String, Object> p);

  static String getOperationId()
  {
    return "sendModelOpen";
  }
}
