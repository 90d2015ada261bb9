package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.file.IFileUploadStatus;

/**
 * ICloudLinkMessageHandler for the message that tells the cloud a file upload has ended.
 */
public interface IEndFileUploadHandler extends ICloudLinkMessageHandler<Void>, IAddMessageData<IFileUploadStatus>
{
  static String getOperationId()
  {
    return "endFileUpload";
  }
}
