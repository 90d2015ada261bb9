package com.tridium.cloudLink.forge.alarm;

/**
 * Alarm states written to Forge alarm messages. The name is the value sent.
 */
public enum AlarmStates
{
  Undefined,
  Normal,
  Offnormal,
  Fault,
  Alert
}
