package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.msg.PointWriteResult;

/**
 * Handles the Forge reply to a multi-point write: one result per point, or an error, tied to the
 * request.
 */
public interface IForgeMultiPointWriteCommandHandler
  extends ICloudLinkMessageHandler<Boolean>
{
  /**
   * Add the write result of one point.
   */
  void add(PointWriteResult result);

  /**
   * Add an error with its response code and message.
   */
  void addError(int code, String message);

  /**
   * Set the id of the request this reply answers.
   */
  void setCorrelationId(String correlationId);
}
