package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.msg.IPointReadCommandHandler;

/**
 * Handles the Forge reply to a point read: the value added, or an error, tied to the request.
 */
public interface IForgePointReadCommandHandler
  extends IPointReadCommandHandler
{
  /**
   * Add an error with its response code and message in place of the value.
   */
  void addError(int code, String message);

  /**
   * Set the id of the request this reply answers.
   */
  void setCorrelationId(String correlationId);
}
