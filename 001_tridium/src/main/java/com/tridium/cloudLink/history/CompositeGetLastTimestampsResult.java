package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.GetLastTimestampsResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BAbsTime;

/**
 * The last timestamps of several requests together.
 */
public class CompositeGetLastTimestampsResult
  implements GetLastTimestampsResult
{
  /**
   * Adds the timestamps of one result; a cloud id present already takes the later time.
   */
  public synchronized void addLastTimestamps(Map<String, BAbsTime> timestamps)
  {
    timestamps.forEach((id, time) -> lastTimestamps.merge(id, time, (a, b) -> a.getMillis() >= b.getMillis() ? a : b));
  }

  @Override
  public synchronized Map<String, BAbsTime> getLastTimestamps()
  {
    return Collections.unmodifiableMap(new HashMap<>(lastTimestamps));
  }

  private final Map<String, BAbsTime> lastTimestamps = new HashMap<>();
}
