package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import javax.baja.status.BStatusValue;

/**
 * Handles the server's response to a Multi-Point Value Read.
 *
 */
public interface IMultiPointReadCommandHandler
  extends ICloudLinkMessageHandler<Boolean>, IAddNamedMessageData<BStatusValue>
{
  /**
   * Same id as IPointReadCommandHandler, so the id alone does not tell the two handlers apart.
   */
  static String getOperationId()
  {
    return "commandResponse";
  }
}
