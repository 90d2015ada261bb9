package com.tridium.cloudLink.auth;

import com.tridium.nre.security.SecurityInitializer;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Supplier;

/**
 * A {@link Supplier} for EC (Elliptic Curve) {@link KeyPairGenerator}s.
 * <p>
 * Configures a KeyPairGenerator with {@link KeyPairGenerator#initialize(java.security.spec.AlgorithmParameterSpec,
 * SecureRandom)} using curve type {@link #ECDSA_CURVE_SPEC}.
 */
public class EcdsaKeyPairGeneratorSupplier implements Supplier<KeyPairGenerator> {

  public static final String EC_KEY_PAIR_ALGORITHM = "EC";
  /**
   * Standard curve name given to ECGenParameterSpec. A provider that does not know it makes
   * initialize throw InvalidAlgorithmParameterException.
   */
  protected static final String ECDSA_CURVE_SPEC = "P-256";

  /**
   * Each call builds and initializes a new generator. Checked exceptions are wrapped in
   * RuntimeException because Supplier.get cannot declare them.
   */
  @Override
  public KeyPairGenerator get()
  {
    try
    {
      // The EC implementation comes from the platform crypto provider, not the default JCA lookup.
      // If that provider has no "EC", NoSuchAlgorithmException is thrown.
      Provider provider = SecurityInitializer.getInstance().getCryptoProvider().getProvider();
      KeyPairGenerator keyPairGen = makeKeyPairGenerator(EC_KEY_PAIR_ALGORITHM, provider);
      ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(ECDSA_CURVE_SPEC);
      // The curve must be set before generateKeyPair. Without it, the provider's default
      // parameters would be used.
      initializeKeyPairGenerator(keyPairGen, ecGenParameterSpec, makeSecureRandom());
      return keyPairGen;
    }
    catch(NoSuchAlgorithmException | InvalidAlgorithmParameterException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Create and return a {@link KeyPairGenerator} configured with the given
   * provider and algorithm.
   *
   * @param algorithm EC_KEY_PAIR_ALGORITHM = "EC"
   * @return KeyPairGenerator
   * @throws NoSuchAlgorithmException
   */
  protected KeyPairGenerator makeKeyPairGenerator(String algorithm, Provider provider)
    throws NoSuchAlgorithmException
  {
    return KeyPairGenerator.getInstance(algorithm, provider);
  }

  /**
   * Initialize the supplied KeyPairGenerator with the supplied ecGenParameterSpec and secureRandom.
   *
   * @param kpGen KeyPairGenerator to initialize
   * @param spec ECGenParameterSpec with curve type of P-256
   * @param secureRandom source of randomness for key generation
   */
  protected void initializeKeyPairGenerator(
    KeyPairGenerator kpGen,
    ECGenParameterSpec spec,
    SecureRandom secureRandom)
    throws InvalidAlgorithmParameterException
  {
    kpGen.initialize(spec, secureRandom);
  }

  /**
   * Create and return a strong SecureRandom if possible.
   *
   * @return SecureRandom
   */
  protected SecureRandom makeSecureRandom()
  {
    SecureRandom secureRandom;
    try
    {
      // getInstanceStrong throws NoSuchAlgorithmException when none of the configured strong
      // algorithms is available. On some platforms it can block while gathering entropy.
      secureRandom = getStrongSecureRandom();
    }
    catch(NoSuchAlgorithmException e)
    {
      // Fallback to the default SecureRandom, so key generation still proceeds when no strong
      // instance exists.
      secureRandom = getSecureRandom();
    }
    return secureRandom;
  }

  /**
   * Gets an instance of a strong {@link SecureRandom}.
   *
   * @return An instance of a strong secure random.
   * @throws NoSuchAlgorithmException
   */
  protected SecureRandom getStrongSecureRandom()
    throws NoSuchAlgorithmException
  {
    return SecureRandom.getInstanceStrong();
  }

  /**
   * Creates an instance of secure random.
   *
   * @return An instance of a secure random.
   */
  protected SecureRandom getSecureRandom()
  {
    return new SecureRandom();
  }
}
