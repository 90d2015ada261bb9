package com.tridium.cloudLink.transport;

import java.util.Map;

/**
 * A message handed to or received from a transport: a payload and its metadata (AMQP
 * application properties, HTTP headers).
 */
public interface IMessage
{
  /**
   * @return the number of payload bytes held in memory.
   */
  int getLength();

  /**
   * @return the payload bytes, never null.
   */
  byte[] getPayload();

  /**
   * @return the message metadata.
   */
  Map<String, Object> getMetadata();
}
