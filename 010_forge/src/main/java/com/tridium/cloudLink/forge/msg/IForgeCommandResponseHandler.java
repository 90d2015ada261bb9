package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

/**
 * Handles the generic reply to a Forge command, used when a command fails before it can answer in
 * its own message shape.
 */
public interface IForgeCommandResponseHandler
  extends ICloudLinkMessageHandler<Boolean>
{
  /**
   * Add an error with its response code and message to the reply.
   */
  void addError(int code, String message);

  /**
   * Set the id of the request this reply answers.
   */
  void setCorrelationId(String correlationId);
}
