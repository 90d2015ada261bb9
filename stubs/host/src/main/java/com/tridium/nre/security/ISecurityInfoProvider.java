// Stand-in for the host framework (com.tridium.nre.security): where TLS code finds the
// certificates the station trusts.
package com.tridium.nre.security;

import java.security.cert.X509Certificate;

public interface ISecurityInfoProvider
{
  /** The station's trusted certificates (its trust store). */
  X509Certificate[] getTrustedCertificates();
}
