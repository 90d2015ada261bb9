package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.history.HistoryItemWrapper;

import java.io.IOException;

/**
 * ICloudLinkMessageHandler for history records sent to cloud in bulk (as uploaded files).
 */
public interface ISendBulkHistoriesHandler
  extends ICloudLinkMessageHandler<SendHistoriesResult>, IAddMessageData<HistoryItemWrapper>, AutoCloseable
{
  /**
   * Does this message have data for cloud consumption.
   */
  boolean hasData();

  static String getOperationId()
  {
    return "sendBulkHistories";
  }

  /**
   * Releases what the handler holds open; the default holds nothing.
   */
  @Override
  default void close() throws IOException
  {
  }
}
