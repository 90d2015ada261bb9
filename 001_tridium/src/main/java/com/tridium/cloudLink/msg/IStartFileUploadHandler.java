/*
 * Declares a cloud message handler that takes string data and yields file upload info.
 */
package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.file.IFileUploadInfo;

/**
 * Special message handler for StartUpload commands.
 *
 */
public interface IStartFileUploadHandler extends ICloudLinkMessageHandler<IFileUploadInfo>, IAddMessageData<String>
{
  /**
   * Static, so the operation name is read from the type without a handler instance.
   */
  static String getOperationId()
  {
    return "startFileUpload";
  }
}
