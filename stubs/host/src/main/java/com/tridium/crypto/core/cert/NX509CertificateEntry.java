// Stand-in for the host framework (com.tridium.crypto.core.cert): a certificate chain with its
// private key, as made by CertUtils.
package com.tridium.crypto.core.cert;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.baja.nre.security.IX509CertificateEntry;

public class NX509CertificateEntry
  implements IX509CertificateEntry
{
  public NX509CertificateEntry(String alias, X509Certificate[] chain, PrivateKey privateKey)
  {
    this.alias = alias;
    this.chain = chain.clone();
    this.privateKey = privateKey;
  }

  @Override
  public String getAlias() { return alias; }

  @Override
  public X509Certificate[] getCertificates() { return chain.clone(); }

  public X509Certificate getCertificate() { return chain[0]; }

  @Override
  public PrivateKey getPrivateKey() { return privateKey; }

  private final String alias;
  private final X509Certificate[] chain;
  private final PrivateKey privateKey;
}
