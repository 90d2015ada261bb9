package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import java.io.IOException;
import java.util.Map;

/**
 * ICloudLinkMessageHandler for the message that closes a model export in the cloud. Its message
 * may also be a file upload request.
 */
public interface ISendModelCloseHandler extends ICloudLinkMessageHandler<Map<String, Object>>, AutoCloseable
{
  /**
   * Set any properties that need to be applied to accompany the message
   *
   @param p entry Properties
   */
  void setProperties(Map<String, Object> p);

  static String getOperationId()
  {
    return "sendModelClose";
  }

  /**
   * Releases what the handler holds open; the default holds nothing.
   */
  @Override
  default void close() throws IOException
  {
  }
}
