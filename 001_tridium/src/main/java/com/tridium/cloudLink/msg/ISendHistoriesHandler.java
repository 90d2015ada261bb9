/*
 * Declares the handler for history record messages to the cloud, which takes records one at a time
 * and reports a SendHistoriesResult.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.history.HistoryItemWrapper;

/**
 * ICloudLinkMessageHandler for history record messages to cloud.
 */
public interface ISendHistoriesHandler extends ICloudLinkMessageHandler<SendHistoriesResult>, IAddMessageData<HistoryItemWrapper>
{
  /**
   * Being static, the operation id is available without a handler instance.
   */
  static String getOperationId()
  {
    return "sendHistories";
  }
}
