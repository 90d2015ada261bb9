// Stand-in for the host framework (javax.baja.security.crypto): the certificates the station
// trusts. Changes are written by save().
package javax.baja.security.crypto;

import java.security.cert.X509Certificate;

public interface ITrustStore
{
  void setCertificateEntry(String alias, X509Certificate cert);

  void save();
}
