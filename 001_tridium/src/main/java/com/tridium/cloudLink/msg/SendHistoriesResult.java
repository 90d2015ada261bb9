package com.tridium.cloudLink.msg;

/**
 * Result of sending history records.
 */
public interface SendHistoriesResult
{
  /**
   * @return how many records were sent
   */
  int getRecordCount();
}
