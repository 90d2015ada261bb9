package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.HistoryItem;

/**
 * A history record to send, with the cloud id of its history.
 */
public class HistoryItemWrapper
{
  public HistoryItemWrapper(HistoryItem historyItem, String cloudId)
  {
    this.historyItem = historyItem;
    this.cloudId = cloudId;
  }

  public HistoryItem getItem()
  {
    return historyItem;
  }

  public String getCloudId()
  {
    return cloudId;
  }

  private final HistoryItem historyItem;
  private final String cloudId;
}
