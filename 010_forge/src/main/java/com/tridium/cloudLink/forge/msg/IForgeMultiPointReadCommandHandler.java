package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.msg.IMultiPointReadCommandHandler;

/**
 * Handles the Forge reply to a multi-point read: one entry per point, or errors, tied to the
 * request.
 */
public interface IForgeMultiPointReadCommandHandler
  extends IMultiPointReadCommandHandler
{
  /**
   * Add an error that belongs to no single point.
   */
  void addError(int code, String message);

  /**
   * Add an error for one point.
   */
  void addError(String pointId, int code, String message);

  /**
   * Set the id of the request this reply answers.
   */
  void setCorrelationId(String correlationId);
}
