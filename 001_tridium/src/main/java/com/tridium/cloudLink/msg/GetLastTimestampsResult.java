package com.tridium.cloudLink.msg;

import java.util.Map;

import javax.baja.sys.BAbsTime;

/**
 * Result of a last timestamps request.
 */
public interface GetLastTimestampsResult
{
  /**
   * @return the last timestamp the cloud holds for each history, keyed by cloud id
   */
  Map<String, BAbsTime> getLastTimestamps();
}
