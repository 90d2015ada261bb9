package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

/**
 * ICloudLinkMessageHandler for requests of the cloud's ingestion status of an exported model,
 * given the device id.
 */
public interface IGetModelIngestionStatusHandler
  extends ICloudLinkMessageHandler<IModelIngestStatusResult>, IAddMessageData<String>
{
  static String getOperationId()
  {
    return "getModelIngestionStatus";
  }
}
