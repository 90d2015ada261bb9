package com.tridium.cloudLink.transport;

/**
 * Told when a connected transport connects and when it loses or drops its connection.
 */
public interface IConnectionCallback
{
  void onConnect();

  void onDisconnect();
}
