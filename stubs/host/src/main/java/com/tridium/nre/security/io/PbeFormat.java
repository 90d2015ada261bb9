// Stand-in for the host framework (com.tridium.nre.security.io): the format of the
// passphrase-encrypted streams. Header: "NPB1", 16-byte salt, 16-byte IV, 32-byte passphrase
// check; then the data in AES-256/CTR. PBKDF2-HMAC-SHA256 of the passphrase and salt gives the
// AES key and the check.
package com.tridium.nre.security.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PbeFormat
{
  private PbeFormat() {}

  /** Writes a new header for the passphrase and returns the cipher that encrypts what follows. */
  public static Cipher writeHeader(OutputStream out, char[] passphrase) throws IOException
  {
    byte[] salt = new byte[16];
    byte[] iv = new byte[16];
    RANDOM.nextBytes(salt);
    RANDOM.nextBytes(iv);
    byte[] keys = derive(passphrase, salt);
    out.write(MAGIC);
    out.write(salt);
    out.write(iv);
    out.write(keys, 32, 32);
    return cipher(Cipher.ENCRYPT_MODE, keys, iv);
  }

  /** Reads a header, checks the passphrase against it and returns the cipher that decrypts what follows. */
  public static Cipher readHeader(InputStream in, char[] passphrase) throws IOException
  {
    DataInputStream din = new DataInputStream(in);
    byte[] magic = new byte[MAGIC.length];
    byte[] salt = new byte[16];
    byte[] iv = new byte[16];
    byte[] check = new byte[32];
    din.readFully(magic);
    if (!Arrays.equals(magic, MAGIC)) throw new IOException("Not a passphrase-encrypted stream");
    din.readFully(salt);
    din.readFully(iv);
    din.readFully(check);
    byte[] keys = derive(passphrase, salt);
    if (!MessageDigest.isEqual(check, Arrays.copyOfRange(keys, 32, 64))) throw new IOException("Wrong passphrase");
    return cipher(Cipher.DECRYPT_MODE, keys, iv);
  }

  private static byte[] derive(char[] passphrase, byte[] salt) throws IOException
  {
    try
    {
      PBEKeySpec spec = new PBEKeySpec(passphrase, salt, ITERATIONS, 512);
      try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
      finally { spec.clearPassword(); }
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Cannot derive the key", e);
    }
  }

  private static Cipher cipher(int mode, byte[] keys, byte[] iv) throws IOException
  {
    try
    {
      Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
      c.init(mode, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(iv));
      return c;
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Cannot make the cipher", e);
    }
  }

  private static final byte[] MAGIC = "NPB1".getBytes(StandardCharsets.US_ASCII);
  private static final int ITERATIONS = 65536;
  private static final SecureRandom RANDOM = new SecureRandom();
}
