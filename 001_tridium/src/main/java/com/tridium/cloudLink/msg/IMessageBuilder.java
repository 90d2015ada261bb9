package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.transport.IMessage;

/**
 * Builds a message to hand to a transport.
 */
public interface IMessageBuilder
{
  /**
   * @param isFinal true if this is the last message built; otherwise the builder starts a new
   *                message afterwards
   * @return the message
   */
  IMessage toMessage(boolean isFinal);
}
