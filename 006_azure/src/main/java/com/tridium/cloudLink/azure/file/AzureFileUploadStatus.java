/*
 * Holds the request and upload info for one Azure upload, plus an error slot that setError fills
 * and getError reports. AzureBlobFileUploader.doUpload creates one per upload and completes its
 * future with it on success.
 */
package com.tridium.cloudLink.azure.file;

import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.cloudLink.file.IFileUploadStatus;

public class AzureFileUploadStatus
  implements IFileUploadStatus
{
  public AzureFileUploadStatus(FileUploadRequest request, IFileUploadInfo info)
  {
    this.request = request;
    this.info = info;
  }

  @Override
  public IFileUploadInfo getInfo()
  {
    return info;
  }

  @Override
  public Throwable getError()
  {
    return error;
  }

  public void setError(Throwable t)
  {
    error = t;
  }

  public FileUploadRequest getRequest()
  {
    return request;
  }

  private final FileUploadRequest request;
  private final IFileUploadInfo info;
  private Throwable error;
}
