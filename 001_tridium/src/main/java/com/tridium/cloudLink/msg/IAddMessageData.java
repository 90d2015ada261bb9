package com.tridium.cloudLink.msg;

/**
 * A message handler that takes data items one at a time.
 */
public interface IAddMessageData<T>
{
  /**
   * Adds an item to the message being built.
   *
   * @return the size of the message with the item added
   */
  int add(T data);
}
