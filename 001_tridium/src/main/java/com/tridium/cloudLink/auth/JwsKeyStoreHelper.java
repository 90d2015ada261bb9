package com.tridium.cloudLink.auth;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.UUID;
import java.util.function.Supplier;

import javax.baja.security.crypto.IKeyStore;

import org.jose4j.jws.JsonWebSignature;

/**
 * sign returns a compact JWS string, not raw signature bytes.
 */
public class JwsKeyStoreHelper  extends AbstractKeyStoreHelper
{

  protected String algorithm;

  /**
   * Instantiate a KeyStoreHelper with the given KeyStore and alias.
   * @param keyStore The IKeyStore instance to utilize for this KeyStoreHelper
   * @param alias The alias to utilize for the keyPair.
   */
  public JwsKeyStoreHelper(IKeyStore keyStore, String alias,
           String signatureName,
           Supplier<KeyPairGenerator> keyPairGeneratorSupplier, String jwsAlgorithm)
      throws Exception
  {
    super(keyStore, alias, signatureName, keyPairGeneratorSupplier);
    // This runs before algorithm is assigned, so nothing reached from initialize may read
    // algorithm.
    initialize(); // Make sure all objects and processes are initialized.

    this.algorithm = jwsAlgorithm;
  }

  /**
   * Create a JWS based upon given claims and the current content of the KeyStore.
   * @param jwtClaims the claims used as the JWS payload.
   * @return the compact serialization of the JWS as UTF-8 bytes.
   * @throws Exception properly catchable
   */
  @Override
  public byte[] sign(byte[] jwtClaims) throws Exception
  {
    initialize();
    log.fine("Creating a JWS signed with the software private key");

    // Create JSON Web Signature
    JsonWebSignature jws = new JsonWebSignature();
    jws.setAlgorithmHeaderValue(algorithm);
    jws.setPayloadBytes(jwtClaims);
    // The key id is a new random UUID for each signature, so it does not identify the key across
    // tokens.
    jws.setKeyIdHeaderValue(UUID.randomUUID().toString());

    // Sign the JWS with the current key stored under the alias in the key store.
    jws.setKey(keyStore.getKey(alias, EMPTY_CHARS));
    // The compact form is header.payload.signature, each part base64url-encoded.
    return jws.getCompactSerialization().getBytes(StandardCharsets.UTF_8);
  }
}
