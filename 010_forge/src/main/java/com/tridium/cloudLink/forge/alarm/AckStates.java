package com.tridium.cloudLink.forge.alarm;

/**
 * Acknowledgement states written to Forge alarm messages. The name is the value sent.
 */
public enum AckStates
{
  Undefined,
  Acked,
  Unacked,
  Pending
}
