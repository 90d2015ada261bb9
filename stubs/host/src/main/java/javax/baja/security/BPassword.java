// Stand-in for the host framework (javax.baja.security): a password. Its text is encoded (saved)
// only encrypted: AES-GCM with the station's password key, kept in the station key store.
package javax.baja.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import com.tridium.crypto.core.io.StationKeyStore;
import com.tridium.nre.security.SecretChars;

public final class BPassword
  extends BSimple
{
  private static final String PREFIX = "aes:";
  private static final String CIPHER = "AES/GCM/NoPadding";
  private static final int IV_LENGTH = 12;
  private static final SecureRandom RANDOM = new SecureRandom();

  public static final BPassword DEFAULT = new BPassword("");

  public static BPassword make(String value)
  {
    return value == null || value.isEmpty() ? DEFAULT : new BPassword(value);
  }

  private BPassword(String value) { this.value = value; }

  /** The password's text. */
  public String getValue() { return value; }

  /** The password's text as chars, to be closed (cleared) after use. */
  public SecretChars getSecretChars() { return new SecretChars(value.toCharArray(), false); }

  public boolean isDefault() { return value.isEmpty(); }

  // region Encoding

  /** "" for the default password, otherwise "aes:" and the base64 of the IV and the ciphertext. */
  @Override
  public String encodeToString() throws IOException
  {
    if (isDefault()) return "";
    try
    {
      byte[] iv = new byte[IV_LENGTH];
      RANDOM.nextBytes(iv);
      Cipher c = Cipher.getInstance(CIPHER);
      c.init(Cipher.ENCRYPT_MODE, StationKeyStore.get().getPasswordKey(), new GCMParameterSpec(128, iv));
      byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
      byte[] out = Arrays.copyOf(iv, IV_LENGTH + ct.length);
      System.arraycopy(ct, 0, out, IV_LENGTH, ct.length);
      return PREFIX + Base64.getEncoder().encodeToString(out);
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Cannot encrypt password", e);
    }
  }

  /** Decodes an encrypted password; text without the "aes:" prefix is taken as typed plain text. */
  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    if (!s.startsWith(PREFIX)) return make(s);
    try
    {
      byte[] in = Base64.getDecoder().decode(s.substring(PREFIX.length()));
      Cipher c = Cipher.getInstance(CIPHER);
      c.init(Cipher.DECRYPT_MODE, StationKeyStore.get().getPasswordKey(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
      byte[] pt = c.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
      return make(new String(pt, StandardCharsets.UTF_8));
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      throw new IOException("Cannot decrypt password", e);
    }
  }

  // endregion

  /** Never shows the text. */
  @Override
  public String toString() { return isDefault() ? "" : "********"; }

  @Override
  public String toString(Context cx) { return toString(); }

  @Override
  public boolean equals(Object o) { return o instanceof BPassword && ((BPassword)o).value.equals(value); }

  @Override
  public int hashCode() { return value.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPassword.class);

  private final String value;
}
