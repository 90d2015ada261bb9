/*
 * Keeps one key pair under a fixed alias in a keystore. The pair is loaded on first use, or
 * generated with a self-signed client certificate when the alias holds no key entry. getPublicKey
 * drives initialize, which reads the public key from the certificate and the private key,
 * validates both and then calls the keysChanged hook. The cached public key and the initialized
 * flag are the shared state. deleteKeyEntry clears both, so the next access reloads or regenerates
 * the pair.
 */
package com.tridium.cloudLink.auth;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.X509CertificateFactory;

public abstract class AbstractKeyStoreHelper implements IKeyStoreHelper
{
  protected AbstractKeyStoreHelper(IKeyStore keyStore, String alias, String subject, Supplier<KeyPairGenerator> keyPairGenSupplier)
  {
    this.keyStore = keyStore;
    this.alias = alias;
    this.subject = subject;
    this.keyPairGenSupplier = keyPairGenSupplier;
  }

  @Override
  public PublicKey getPublicKey() throws Exception
  {
    // Runs on every call, so an entry removed from the keystore since the last call is recreated
    // here before the cached key is returned.
    initialize();
    return publicKey;
  }

  @Override
  public void deleteKeyEntry() throws Exception
  {
    log.config(() -> String.format("Deleting key entry with alias %s", alias));
    // The entry is removed whenever the keystore holds it. The cached key and flag are
    // cleared either way, so the next initialize call reloads or recreates the entry.
    if (keyStore.isKeyEntry(alias))
    {
      keyStore.deleteEntry(alias);
      keyStore.save();
    }
    else
    {
      log.config(() -> String.format("Unable to delete, key entry with alias %s not found", alias));
    }

    publicKey = null;
    initialized = false;
  }

  /**
   * Loads the key pair specified by the {@link #alias} field or creates a new one from scratch (if not found)
   * in the keystore.
   */
  protected void initialize() throws Exception
  {
    // Three cases: the entry is present but not yet loaded, so it is loaded; the entry is absent,
    // so it is created whatever the flag says; the entry is present and already loaded, so nothing
    // is read and the cached key stays.
    boolean hasKeyEntry = keyStore.isKeyEntry(alias);
    if (hasKeyEntry && !initialized)
    {
      log.config(() -> String.format("Loading existing key entry for alias %s and subject %s", alias, subject));
      publicKey = getPublicKeyFromCertificate(keyStore, alias);
      Key privateKey = keyStore.getKey(alias, EMPTY_CHARS);
      // A throw here skips setting the flag, so the next call tries the load again, and
      // keysChanged is only reached with a validated pair.
      validateKeyEntry(alias, publicKey, privateKey);
      keysChanged();
    }
    else if (!hasKeyEntry)
    {
      // The returned pair is ignored and the keys are read back from the keystore, so a new entry
      // passes the same checks as a loaded one.
      createKeyEntry(keyStore, keyPairGenSupplier, alias, subject);
      publicKey = getPublicKeyFromCertificate(keyStore, alias);
      Key privateKey = keyStore.getKey(alias, EMPTY_CHARS);
      validateKeyEntry(alias, publicKey, privateKey);
      keysChanged();
    }

    initialized = true;
  }

  /**
   * Called by initialize() when new keys are loaded or created from scratch.
   * Default implementation does nothing.
   */
  protected void keysChanged() throws Exception
  {

  }

  protected static PublicKey getPublicKeyFromCertificate(IKeyStore keyStore, String alias) throws Exception
  {
    X509Certificate cert = keyStore.getCertificate(alias);
    return cert.getPublicKey();
  }

  protected static void validateKeyEntry(String alias, PublicKey publicKey, Key privateKey)
  {
    if (publicKey == null)
      throw new IllegalStateException(String.format("The certificate for key entry %s does not contain a valid public key", alias));
    if (!(privateKey instanceof PrivateKey))
      throw new IllegalStateException(String.format("The keystore does not contain a valid private key for keystore entry %s", alias));
  }

  protected static KeyPair createKeyEntry(IKeyStore keyStore, Supplier<KeyPairGenerator> kpGenSupplier, String alias, String subject) throws Exception
  {
    log.config("Creating a new key pair...");
    KeyPairGenerator keyPairGen = kpGenSupplier.get();
    KeyPair keyPair = keyPairGen.generateKeyPair();
    // The private key is stored with the same empty password that initialize later passes to
    // getKey.
    keyStore.setKeyEntry(alias, keyPair.getPrivate(), EMPTY_CHARS, makeCertificateChain(keyPair, subject));
    keyStore.save();
    log.config(() -> String.format("A new key pair was created for alias %s", alias));
    return keyPair;
  }

  protected static X509Certificate[] makeCertificateChain(KeyPair keyPair, String id) throws Exception
  {
    Calendar cal = Calendar.getInstance();

    Date notBefore = cal.getTime();
    // The expiry is the same calendar moment KEY_DURATION_YEARS later, so with 20 a start in year
    // N expires in year N + 20.
    cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + KEY_DURATION_YEARS);
    Date notAfter = cal.getTime();

    // Subject and issuer are the same name built from id, which makes the certificate self-signed,
    // and it is marked for client-certificate use.
    IX509CertificateEntry entry =
      X509CertificateFactory.getInstance().generateSelfSignedCert(
        keyPair,
        "cloudLinkIdentity",
        String.format("CN=%s,O=Tridium,C=US", id),
        String.format("CN=%s,O=Tridium,C=US", id),
        notBefore,
        notAfter,
        IKeyPurpose.CLIENT_CERT,
        null,
        null
      );
    return entry.getCertificates();
  }


  protected final static Logger log = Logger.getLogger("cloudLink.auth.key");
  protected final static int KEY_DURATION_YEARS = 20; // certificate expiry is set this many years into the future
  protected final static char[] EMPTY_CHARS = new char[0];
  /**
   * Set after a load or creation and cleared by deleteKeyEntry; it only stops reloading while the
   * entry still exists.
   */
  protected boolean initialized;
  protected PublicKey publicKey;
  protected IKeyStore keyStore;
  protected String alias;
  protected String subject;
  protected Supplier<KeyPairGenerator> keyPairGenSupplier;
}
