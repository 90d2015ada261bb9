package com.tridium.cloudLink.transport.internal;

import com.tridium.cloudLink.transport.IMessage;

/**
 * Receives events from the AMQP client: incoming messages and loss of the connection, each with a
 * Throwable argument for the error.
 */
public interface IAmqpCallbacks {

  /**
   * Process the received messages on the incoming link.
   *
   * @param message parsed message object
   */
  void onMessageReceived(IMessage message, Throwable error);

  /**
   * Handle connection close.
   *
   */
  void onConnectionLost(AmqpClient client, Throwable error);

}
