package com.tridium.cloudLink.msg;

/**
 * Result of acknowledging an alarm for the cloud: whether it succeeded and a message saying why.
 */
public class AckAlarmResult
{
  public AckAlarmResult(boolean success, String message)
  {
    this.success = success;
    this.message = message;
  }

  public boolean isSuccess()
  {
    return success;
  }

  public String getMessage()
  {
    return message;
  }

  private final boolean success;
  private final String message;
}
