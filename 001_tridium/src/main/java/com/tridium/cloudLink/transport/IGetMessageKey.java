package com.tridium.cloudLink.transport;

/**
 * Extracts a key (the routing key or the correlation id) from an inbound message, as the message
 * format of a platform defines it.
 */
@FunctionalInterface
public interface IGetMessageKey<T extends IMessage>
{
  /**
   * @return the key, or null or empty when the message has none.
   */
  String getKey(T message);
}
