package com.tridium.cloudLink.msg;

/**
 * Thrown when a built message is larger than its transport can carry.
 */
public class MessageOverflowException extends RuntimeException
{
  /**
   @param message the reason
   @param size the size of the message in bytes
   @param limit the largest size allowed, in bytes
   */
  public MessageOverflowException(String message, int size, long limit)
  {
    super(String.format("%s: %d bytes, limit %d bytes", message, size, limit));
  }
}
