package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.msg.SendHistoriesResult;

/**
 * Result of a Forge history send: the count it reports.
 */
public class ForgeAmqpSendHistoriesResult implements SendHistoriesResult
{
  public ForgeAmqpSendHistoriesResult(int recordCount)
  {
    this.recordCount = recordCount;
  }

  @Override
  public int getRecordCount()
  {
    return recordCount;
  }

  private final int recordCount;
}
