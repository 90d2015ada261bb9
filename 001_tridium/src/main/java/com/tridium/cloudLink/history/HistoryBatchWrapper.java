package com.tridium.cloudLink.history;

import com.tridium.cloudLink.transport.IMessage;

import java.util.Collections;
import java.util.Map;

import javax.baja.sys.BAbsTime;

/**
 * A message carrying a batch of history records, with the timestamp of the newest record it
 * carries of each history (keyed by the encoded history id).
 */
public class HistoryBatchWrapper
{
  public HistoryBatchWrapper(IMessage message, Map<String, BAbsTime> messageLastTimes)
  {
    this.message = message;
    this.messageLastTimes = Collections.unmodifiableMap(messageLastTimes);
  }

  public IMessage getMessage()
  {
    return message;
  }

  public Map<String, BAbsTime> getMessageLastTimes()
  {
    return messageLastTimes;
  }

  private final IMessage message;
  private final Map<String, BAbsTime> messageLastTimes;
}
