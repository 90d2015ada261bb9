// Stand-in for the host framework (com.tridium.crypto.core.io): the station key store as the
// TLS code reads it.
package com.tridium.crypto.core.io;

import java.security.cert.X509Certificate;

public interface ICoreKeyStore
{
  /** The certificate of an entry, or null. */
  X509Certificate getCertificate(String alias);
}
