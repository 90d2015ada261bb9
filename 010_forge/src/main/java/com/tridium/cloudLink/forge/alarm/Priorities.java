package com.tridium.cloudLink.forge.alarm;

/**
 * Alarm priorities written to Forge alarm messages, most urgent first. The name is the value sent.
 */
public enum Priorities
{
  Undefined,
  Emergency,
  Alert,
  Critical,
  Error,
  Warning,
  Notice,
  Information,
  Diagnostic
}
