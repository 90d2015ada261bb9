// Stand-in for the host framework (com.tridium.crypto.core.io): the station's key store, one
// PKCS12 file in the station home created on first use. It holds key pairs with their
// certificate chains, trusted certificates and the secret key that encrypts saved passwords.
// Every key is protected by the store's password; the key passwords callers give are not used.
package com.tridium.crypto.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.sys.Sys;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class StationKeyStore
  implements IKeyStore, ITrustStore, ICoreKeyStore
{
  public static final String FILE_NAME = "keystore.p12";

  /** The key store of the current station home, loaded (or created) on first use. */
  public static synchronized StationKeyStore get()
  {
    File f = new File(Sys.getStationHome(), FILE_NAME);
    if (current == null || !current.file.equals(f)) current = new StationKeyStore(f);
    return current;
  }

  private StationKeyStore(File file)
  {
    this.file = file;
    try
    {
      store = KeyStore.getInstance("PKCS12");
      if (file.exists())
      {
        try (InputStream in = new FileInputStream(file)) { store.load(in, STORE_PASSWORD); }
      }
      else
      {
        store.load(null, null);
        save();
        log.info("Created key store " + file);
      }
    }
    catch (GeneralSecurityException | IOException e)
    {
      throw new IllegalStateException("Cannot open key store " + file, e);
    }
  }

  public File getFile() { return file; }

  // region Entries

  @Override
  public synchronized boolean containsAlias(String alias)
  {
    try { return alias != null && store.containsAlias(alias); }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  @Override
  public synchronized boolean isKeyEntry(String alias)
  {
    try { return alias != null && store.isKeyEntry(alias); }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  @Override
  public synchronized X509Certificate getCertificate(String alias)
  {
    try { return alias == null ? null : (X509Certificate)store.getCertificate(alias); }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  @Override
  public synchronized X509Certificate[] getCertificateChain(String alias)
  {
    try
    {
      Certificate[] chain = alias == null ? null : store.getCertificateChain(alias);
      if (chain == null) return null;
      X509Certificate[] out = new X509Certificate[chain.length];
      for (int i = 0; i < chain.length; i++) out[i] = (X509Certificate)chain[i];
      return out;
    }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  @Override
  public synchronized Key getKey(String alias, char[] password)
  {
    try { return alias == null ? null : store.getKey(alias, STORE_PASSWORD); }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  /** The private key of a key entry, or null. */
  public PrivateKey getPrivateKey(String alias)
  {
    Key k = getKey(alias, null);
    return k instanceof PrivateKey ? (PrivateKey)k : null;
  }

  @Override
  public synchronized void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain)
  {
    try { store.setKeyEntry(alias, key, STORE_PASSWORD, chain); }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  @Override
  public synchronized void setCertificateEntry(String alias, X509Certificate cert)
  {
    try { store.setCertificateEntry(alias, cert); }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  @Override
  public synchronized void deleteEntry(String alias)
  {
    try { store.deleteEntry(alias); }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  /** The certificates of the trusted certificate entries. */
  public synchronized X509Certificate[] getTrustedCertificates()
  {
    try
    {
      List<X509Certificate> out = new ArrayList<>();
      for (String alias : Collections.list(store.aliases()))
      {
        if (store.isCertificateEntry(alias)) out.add((X509Certificate)store.getCertificate(alias));
      }
      return out.toArray(new X509Certificate[0]);
    }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  /** The AES key that encrypts saved passwords, made and saved on first use. */
  public synchronized SecretKey getPasswordKey()
  {
    try
    {
      Key k = store.getKey(PASSWORD_KEY_ALIAS, STORE_PASSWORD);
      if (k instanceof SecretKey) return (SecretKey)k;
      KeyGenerator gen = KeyGenerator.getInstance("AES");
      gen.init(256);
      SecretKey key = gen.generateKey();
      store.setEntry(PASSWORD_KEY_ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(STORE_PASSWORD));
      save();
      return key;
    }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  // endregion

  /** Writes the store to its file (through a temporary file, so a failed write keeps the old one). */
  @Override
  public synchronized void save()
  {
    try
    {
      file.getParentFile().mkdirs();
      File tmp = new File(file.getPath() + ".tmp");
      try (OutputStream out = new FileOutputStream(tmp)) { store.store(out, STORE_PASSWORD); }
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (GeneralSecurityException | IOException e)
    {
      throw new IllegalStateException("Cannot save key store " + file, e);
    }
  }

  private static final Logger log = Logger.getLogger("crypto.keystore");
  private static final char[] STORE_PASSWORD = "station".toCharArray();
  private static final String PASSWORD_KEY_ALIAS = "station.passwordkey";
  private static StationKeyStore current;

  private final File file;
  private final KeyStore store;
}
