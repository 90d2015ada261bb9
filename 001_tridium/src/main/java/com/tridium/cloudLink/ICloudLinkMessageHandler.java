package com.tridium.cloudLink;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;

/**
 * A message handler builds the messages of one operation in a platform's format and ties the
 * transport's answer to the channel's result of type {@code T}.
 * <p>
 * Handlers are made by a {@link BAbstractCloudLinkHandlerFactory}, one per use, through a
 * constructor taking the channel config. The channel adds data, calls {@code toMessage} and hands
 * the message, together with the future returned by {@code getFuture}, to the transport.
 */
public interface ICloudLinkMessageHandler<T>
  extends IMessageBuilder
{
  /**
   * Same as {@code toMessage(true)}: the message is the last one built by this handler.
   */
  default IMessage toMessage()
  {
    return toMessage(true);
  }

  /**
   * Makes the future the transport completes for a message of this handler; completing it
   * completes {@code channelFuture} with the result the channel expects.
   *
   * @param channelFuture the channel's future for the result of the operation
   * @param message the message sent, or null if the handler does not need it
   * @return the future to hand to the transport with the message
   */
  CompletableFuture<IMessageResponse> getFuture(CompletableFuture<T> channelFuture, IMessage message);

  /**
   * Same as {@code getFuture(channelFuture, null)}.
   */
  default CompletableFuture<IMessageResponse> getFuture(CompletableFuture<T> channelFuture)
  {
    return getFuture(channelFuture, null);
  }
}
