// Stand-in for the host framework (javax.baja.nre.security): a certificate chain with the private
// key of its first certificate, under an alias.
package javax.baja.nre.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface IX509CertificateEntry
{
  String getAlias();

  /** The chain, the entry's own certificate first. */
  X509Certificate[] getCertificates();

  PrivateKey getPrivateKey();
}
