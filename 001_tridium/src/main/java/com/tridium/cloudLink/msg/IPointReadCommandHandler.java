package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import javax.baja.status.BStatusValue;

/**
 * Handles the server's response to a point read.
 *
 */
public interface IPointReadCommandHandler
  extends ICloudLinkMessageHandler<Boolean>, IAddMessageData<BStatusValue>
{
  /**
   * Same id as the multi-point read handler; both handle command responses.
   */
  static String getOperationId()
  {
    return "commandResponse";
  }
}
