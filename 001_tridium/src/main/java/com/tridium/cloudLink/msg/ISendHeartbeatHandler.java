package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

/**
 * ICloudLinkMessageHandler for sendHeartbeat messages to cloud.
 *
 */
public interface ISendHeartbeatHandler extends ICloudLinkMessageHandler<Boolean>
{
  /**
   * Static, so callers use ISendHeartbeatHandler.getOperationId(); implementations do not inherit
   * it.
   */
  static String getOperationId()
  {
    return "sendHeartbeat";
  }
}
