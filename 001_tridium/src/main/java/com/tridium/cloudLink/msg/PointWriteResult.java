package com.tridium.cloudLink.msg;

/**
 * Result of writing one point of a multi-point write command.
 */
public class PointWriteResult
{
  public PointWriteResult(String pointId, boolean success)
  {
    this.pointId = pointId;
    this.success = success;
  }

  public String getPointId()
  {
    return pointId;
  }

  public boolean isSuccess()
  {
    return success;
  }

  private final String pointId;
  private final boolean success;
}
