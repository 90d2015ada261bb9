package com.tridium.cloudLink.transport;

/**
 * Receives inbound messages from a connected transport, either those registered under a message
 * key or the one reply awaited under a correlation id.
 */
@FunctionalInterface
public interface IMessageCallback
{
  void onMessage(IMessage message);
}
