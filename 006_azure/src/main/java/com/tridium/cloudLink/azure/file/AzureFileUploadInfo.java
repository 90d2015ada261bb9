package com.tridium.cloudLink.azure.file;

import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.json.JSONObject;

/**
 * Contains the information for uploading a file
 */
public class AzureFileUploadInfo
    implements IFileUploadInfo
{
  /**
   * Constructs the upload info from a JSON body, picking the mappings needed.
   *
   * @param payload  The JSON body
   */
  public AzureFileUploadInfo(JSONObject payload)
  {
    // All five values are read from the payload when the object is built, and the URL is assembled
    // from them.
    correlationId = payload.getString("correlationId");
    hostName = payload.getString("hostName");
    containerName = payload.getString("containerName");
    blobName = payload.getString("blobName");
    sasToken = payload.getString("sasToken");
  }

  @Override
  public String getUrl()
  {
    return String.format("https://%s/%s/%s%s", hostName, containerName, blobName, sasToken);
  }

  @Override
  public String getCorrelationId()
  {
    return correlationId;
  }

  private final String correlationId;
  private final String hostName;
  private final String containerName;
  private final String blobName;
  private final String sasToken;

}
