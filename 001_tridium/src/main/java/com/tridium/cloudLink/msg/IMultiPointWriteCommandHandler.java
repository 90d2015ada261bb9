package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

/**
 * Handles the response to a multi-point write command.
 */
public interface IMultiPointWriteCommandHandler extends ICloudLinkMessageHandler<Boolean>
{
  /**
   * Same id as the other command response handlers.
   */
  static String getOperationId()
  {
    return "commandResponse";
  }
}
