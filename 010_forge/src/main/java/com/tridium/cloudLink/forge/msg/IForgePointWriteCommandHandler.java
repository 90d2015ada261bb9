package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

/**
 * Handles the Forge reply to a point write: the write result, or an error, tied to the request.
 */
public interface IForgePointWriteCommandHandler
  extends ICloudLinkMessageHandler<Boolean>
{
  /**
   * Add the result of the write.
   */
  void add(boolean result);

  /**
   * Add an error with its response code and message in place of the result.
   */
  void addError(int code, String message);

  /**
   * Set the id of the request this reply answers.
   */
  void setCorrelationId(String correlationId);
}
