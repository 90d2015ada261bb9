package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import java.util.Collection;

/**
 * ICloudLinkMessageHandler for requests of the last timestamps the cloud holds for histories,
 * given by their cloud ids.
 */
public interface IGetLastTimestampsHandler
  extends ICloudLinkMessageHandler<GetLastTimestampsResult>, IAddMessageData<Collection<String>>
{
  /**
   * The same id names the transport the reply comes back on.
   */
  static String getOperationId()
  {
    return "getLastTimestamp";
  }
}
