// Stand-in for the host framework (javax.baja.security.crypto): the station's key store - key
// pairs with their certificate chains under aliases. Changes are written by save().
package javax.baja.security.crypto;

import java.security.Key;
import java.security.cert.X509Certificate;

public interface IKeyStore
{
  boolean containsAlias(String alias);

  boolean isKeyEntry(String alias);

  /** The certificate of an entry (the first of a key's chain), or null. */
  X509Certificate getCertificate(String alias);

  /** A copy of a key entry's chain, or null. */
  X509Certificate[] getCertificateChain(String alias);

  /** The key of an entry, or null. */
  Key getKey(String alias, char[] password);

  void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain);

  void deleteEntry(String alias);

  void save();
}
