/*
 * Gathers string constants for the Azure cloud link code: the platform name, the authenticator ID
 * that BAzureSasAuthenticator uses as its authenticatorId default, and field names for
 * correlation, blob, SAS token and status results.
 */
package com.tridium.cloudLink.azure;

/**
 * Constants used by the cloudLink.azure module
 *
 */
public final class AzureConstants
{
  private AzureConstants() {}

  public static final String CLOUD_LINK_AZURE_PLATFORM = "Azure";

  public static final String AUTH_PLATFORM_TYPE_AZURE_SAS = "Azure SAS Token";

  public static final String CORRELATION_ID = "correlationId";
  public static final String CONTAINER_NAME = "containerName";
  public static final String BLOB_NAME = "blobName";
  public static final String SAS_TOKEN = "sasToken";

  public static final String IS_SUCCESS = "isSuccess";
  public static final String STATUS_CODE = "statusCode";
  public static final String STATUS_DESCRIPTION = "statusDescription";
}
