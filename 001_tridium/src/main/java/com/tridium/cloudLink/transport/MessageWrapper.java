package com.tridium.cloudLink.transport;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * A message queued for a transport, with the future its sender waits on and the number of
 * retries it may still use.
 * <p>
 * Each send attempt has its own transport future: the transport completes it with the response or
 * the error of that attempt. A retry (granted by {@link #canRetry()}) starts a new one. The message
 * future is completed once, by the transport's message manager, when the message is done.
 */
public class MessageWrapper<T extends IMessage>
{
  /**
   * @param message the message to send
   * @param messageFuture completed with the response, or exceptionally, when the message is done
   * @param retries how many times the message may be sent again after a failed attempt
   */
  public MessageWrapper(T message, CompletableFuture<IMessageResponse> messageFuture, int retries)
  {
    this.message = message;
    this.messageFuture = messageFuture;
    this.retriesLeft = Math.max(retries, 0);
  }

  public T getMessage()
  {
    return message;
  }

  /**
   * @return a unique id of this wrapper, used by the queues to track it
   */
  public String getMessageId()
  {
    return messageId;
  }

  public CompletableFuture<IMessageResponse> getMessageFuture()
  {
    return messageFuture;
  }

  /**
   * @return the future of the current send attempt
   */
  public synchronized CompletableFuture<IMessageResponse> getTransportFuture()
  {
    return transportFuture;
  }

  /**
   * Uses up one retry if any is left, and then starts a new send attempt.
   *
   * @return true if the message may be sent again
   */
  public synchronized boolean canRetry()
  {
    if (retriesLeft <= 0)
    {
      return false;
    }
    retriesLeft--;
    transportFuture = new CompletableFuture<>();
    return true;
  }

  private final T message;
  private final String messageId = UUID.randomUUID().toString();
  private final CompletableFuture<IMessageResponse> messageFuture;
  private CompletableFuture<IMessageResponse> transportFuture = new CompletableFuture<>();
  private int retriesLeft;
}
