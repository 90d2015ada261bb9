/*
 * Azure blob uploader that sets the base class's start and end handler classes to the SAS URL
 * handler and the upload status update handler.
 */
package com.tridium.cloudLink.azure.file;

import com.tridium.cloudLink.azure.msg.AzureGetSasUrlHandler;
import com.tridium.cloudLink.azure.msg.AzureUpdateFileUploadStatusHandler;
import com.tridium.cloudLink.channel.BAbstractClientChannel;

public class AzureIotUploader
  extends AzureBlobFileUploader
{
  public AzureIotUploader(BAbstractClientChannel channel)
  {
    super(channel);

    startUploadClass = AzureGetSasUrlHandler.class;
    endUploadClass = AzureUpdateFileUploadStatusHandler.class;
  }
}
