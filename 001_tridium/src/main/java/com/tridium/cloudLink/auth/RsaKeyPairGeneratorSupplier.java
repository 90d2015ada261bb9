package com.tridium.cloudLink.auth;

import com.tridium.nre.security.SecurityInitializer;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.function.Supplier;

/**
 * This class is used to create the KeyPairGenerator instances used to generate an RSA KeyPair for the signing process.
 */
public class RsaKeyPairGeneratorSupplier implements Supplier<KeyPairGenerator>
{

  /**
   * Create an RSA KeyPairGenerator using the configured crypto provider.
   * @return The KeyPairGenerator to use to generate the key pair.
   */
  @Override
  public KeyPairGenerator get()
  {
    // Create the key pair generator with the crypto provider.
    KeyPairGenerator keyGen;
    try
    {
      // The provider comes from the security initializer, not the JDK default list.
      Provider provider = SecurityInitializer.getInstance().getCryptoProvider().getProvider();
      keyGen = makeKeyPairGenerator(RSA_ALGORITHM, provider);
    }
    catch(NoSuchAlgorithmException e)
    {
      // Supplier.get cannot throw checked exceptions, so a provider without RSA surfaces as an
      // unchecked exception.
      throw new RuntimeException(e);
    }
    // Each call returns a new generator set to a 2048-bit modulus.
    keyGen.initialize(KEY_SIZE);

    return keyGen;
  }

  /**
   * Create a KeyPairGenerator using the given algorithm and provider.
   * @param algorithm   The algorithm to use in the creation of the KeyPair.
   * @param provider    The Provider to use in the creation of the KeyPair.
   * @return            The KeyPairGenerator to use to create a KeyPair.
   * @throws NoSuchAlgorithmException properly catchable if the algorithm doesn't exist on the provider.
   */
  protected KeyPairGenerator makeKeyPairGenerator(String algorithm, Provider provider) throws NoSuchAlgorithmException
  {
    // Subclasses can override this to obtain the generator elsewhere.
    return KeyPairGenerator.getInstance(algorithm, provider);
  }

  protected static final String RSA_ALGORITHM = "RSA";

  /**
   * The key size for signature keys.
   */
  protected static final int KEY_SIZE = 2048;
}
