package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

/**
 * Handles the response to a point write command.
 */
public interface IPointWriteCommandHandler extends ICloudLinkMessageHandler<Boolean>
{
  /**
   * Same id as the point read handlers; all of them handle command responses.
   */
  static String getOperationId()
  {
    return "commandResponse";
  }
}
