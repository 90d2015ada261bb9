package com.tridium.cloudLink.tag;

/**
 * Thrown when the nc:cloudId (or model id) tag of an entity cannot be read or added.
 */
public class CloudIdException extends RuntimeException {
  public CloudIdException(String message) {
    super(message);
  }
}
