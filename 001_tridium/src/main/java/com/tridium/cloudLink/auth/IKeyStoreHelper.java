package com.tridium.cloudLink.auth;

import java.security.PublicKey;

/**
 * The IKeyStoreHelper defines the interface for classes that encapsulate the KeyStore access.
 */
public interface IKeyStoreHelper
{

  /**
   * Get the public key.
   * @return The public key.
   * @throws Exception properly catchable
   */
  PublicKey getPublicKey() throws Exception;

  /**
   * Delete the key entry.
   * @throws Exception properly catchable
   */
  void deleteKeyEntry() throws Exception;

  /**
   * Generate a signature based upon contentToSign using this object's private key.
   * @param contentToSign The content to be signed.
   * @return The byte-array of the signature.
   * @throws Exception properly catchable
   */
  byte[] sign(byte[] contentToSign) throws Exception;

}
