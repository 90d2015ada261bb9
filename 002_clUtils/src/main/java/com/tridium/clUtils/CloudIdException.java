package com.tridium.clUtils;

/**
 * Thrown when the nc:cloudId tag of an entity cannot be read or added.
 */
public class CloudIdException
  extends RuntimeException
{
  public CloudIdException(String message)
  {
    super(message);
  }
}
