package com.tridium.azureUtils;

/**
 * Thrown when a connection string cannot be read or the token parameters cannot make a SAS token.
 * It is unchecked, so validation can run inside privileged actions that throw nothing checked.
 */
public class AzureSasException
  extends RuntimeException
{
  public AzureSasException(String message)
  {
    super(message);
  }

  public AzureSasException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
