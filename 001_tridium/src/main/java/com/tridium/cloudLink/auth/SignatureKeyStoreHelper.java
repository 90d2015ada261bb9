package com.tridium.cloudLink.auth;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.function.Supplier;

import javax.baja.security.crypto.IKeyStore;

public class SignatureKeyStoreHelper extends AbstractKeyStoreHelper
{
  /**
   * Instantiate a KeyStoreHelper with the given KeyStore and alias.
   * @param keyStore The IKeyStore instance to utilize for this KeyStoreHelper
   * @param alias The alias to utilize for the keyPair.
   * @param signatureName The name of the signing algorithm - e.g. SHA256withRSA
   */
  public SignatureKeyStoreHelper(IKeyStore keyStore, String alias, String signatureName,
                                 Supplier<KeyPairGenerator> keyPairGeneratorSupplier,
                                 Supplier<Signature> signatureSupplier)
      throws Exception
  {
    super(keyStore, alias, signatureName, keyPairGeneratorSupplier);
    // One Signature serves every call. After sign() it resets to its initSign state, so each call
    // signs only its own content. Calls on one instance must not interleave.
    this.signer = signatureSupplier.get();

    // signer is assigned first because keysChanged dereferences it.
    initialize(); // Make sure all objects and processes are initialized.
  }

  /**
   * Generate a signature based upon contentToSign using this object's private key.
   * @param contentToSign the content
   * @return the byte-array of the signature.
   * @throws Exception properly catchable
   */
  @Override
  public byte[] sign(byte[] contentToSign)
      throws Exception
  {
    initialize();
    log.fine("Signing with the private key");
    signer.update(contentToSign);
    return signer.sign();
  }

  @Override
  protected void keysChanged() throws Exception
  {
    // Re-initialising with the current private key also discards any partial update.
    signer.initSign((PrivateKey) keyStore.getKey(this.alias, EMPTY_CHARS));
  }

  private final Signature signer;
}
