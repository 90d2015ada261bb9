package com.tridium.cloudLink.transport;

import java.util.Map;

/**
 * The result a transport completes a message's future with: the transport's answer to a sent
 * message (the delivery states of an AMQP message, the response of an HTTP request).
 */
public interface IMessageResponse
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
   * @return the response metadata.
   */
  Map<String, Object> getMetadata();
}
