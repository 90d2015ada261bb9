package com.tridium.cloudLink.azure;

/**
 * JSON key names for Azure upload messages. The private constructor keeps this holder of constants
 * from being instantiated.
 */
public final class AzureConstants
{
  // Azure Sas url response keys
  public static final String CORRELATION_ID = "correlationId";
  public static final String CONTAINER_NAME = "containerName";
  public static final String BLOB_NAME = "blobName";
  public static final String SAS_TOKEN = "sasToken";

  // Update file upload status response keys
  public static final String IS_SUCCESS = "isSuccess";

  // Response payload keys
  public static final String STATUS_CODE = "statusCode";
  public static final String STATUS_DESCRIPTION = "statusDescription";
  private AzureConstants()
  {

  }
}
