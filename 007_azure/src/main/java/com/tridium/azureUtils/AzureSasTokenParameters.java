/*
 * Holds the five values a SAS token is made from, unchanged after construction; each getter
 * returns its field as given, with no check or copy, so a null passed in comes back as null.
 */
package com.tridium.azureUtils;

import javax.baja.security.BPassword;

/**
 * The token parameters read from a device connection string, before they are copied into a
 * BAzureSasTokenParameters and stored.
 */
public final class AzureSasTokenParameters
{
  /**
   * Package-private, so only code in com.tridium.azureUtils can make an instance; the arguments
   * are stored without validation.
   */
  AzureSasTokenParameters(String azureHost, String azureDeviceId, String userName, BPassword sharedAccessKey, String apiVersion)
  {
    this.azureHost = azureHost;
    this.azureDeviceId = azureDeviceId;
    this.userName = userName;
    this.sharedAccessKey = sharedAccessKey;
    this.apiVersion = apiVersion;
  }

  public String getAzureHost() { return azureHost; }

  public String getAzureDeviceId() { return azureDeviceId; }

  public String getUserName() { return userName; }

  public BPassword getSharedAccessKey() { return sharedAccessKey; }

  public String getApiVersion() { return apiVersion; }

  private final String azureHost;
  private final String azureDeviceId;
  private final String userName;
  private final BPassword sharedAccessKey;
  private final String apiVersion;
}
