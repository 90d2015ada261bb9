package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import javax.baja.sys.BAbsTime;

/**
 * ICloudLinkMessageHandler for requests of history records stored in the cloud.
 */
public interface IGetHistoriesHandler extends ICloudLinkMessageHandler<GetHistoriesResult>
{
  /**
   * Adds a history query.
   *
   @param historyId cloud id of the history
   @param start start of the time range
   @param end end of the time range
   @param descending true for newest records first
   @param maxRecordCount most records to return
   @param requestPrevRecord also return the record before the range
   @param requestNextRecord also return the record after the range
   @return payload size of the message so far
   */
  int add(String historyId, BAbsTime start, BAbsTime end, boolean descending, int maxRecordCount,
          boolean requestPrevRecord, boolean requestNextRecord);

  static String getOperationId()
  {
    return "getHistories";
  }
}
