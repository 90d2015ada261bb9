package com.tridium.cloudLink.msg;

/**
 * A message handler that takes data items one at a time, each under a name.
 */
public interface IAddNamedMessageData<T>
{
  /**
   * Adds an item under a name to the message being built.
   *
   * @return the size of the message with the item added
   */
  int add(String name, T data);
}
