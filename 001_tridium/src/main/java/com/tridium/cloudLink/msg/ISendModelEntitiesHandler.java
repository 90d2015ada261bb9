package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import java.io.IOException;
import java.util.Map;

/**
 * ICloudLinkMessageHandler for sendModelEntities message to cloud.
 *
 */
public interface ISendModelEntitiesHandler  extends ICloudLinkMessageHandler<ISendModelResult>, IAddMessageData<Object>, AutoCloseable
{
  /**
   * Does this message have data for cloud consumption.
   */
  boolean hasData();

  /**
   * Set any properties that need to be applied to accompany the message
   *
   @param p entry Properties
   */
  void setProperties(Map<String, Object> p);

  /**
   * The id is "sendModel", not the interface's sendModelEntities naming.
   */
  static String getOperationId()
  {
    return "sendModel";
  }

  /**
   * The empty default lets handlers without resources skip close() while still working in
   * try-with-resources.
   */
  @Override
  default void close() throws IOException
  {
  }
}
