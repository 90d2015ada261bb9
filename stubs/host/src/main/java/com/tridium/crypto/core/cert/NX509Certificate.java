// Stand-in for the host framework (com.tridium.crypto.core.cert): an X.509 certificate read from
// PEM or from the base64 of its DER encoding.
package com.tridium.crypto.core.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class NX509Certificate
{
  private NX509Certificate(X509Certificate cert) { this.cert = cert; }

  public static NX509Certificate make(String encoded) throws CertificateException
  {
    String b64 = encoded.replaceAll("-----(BEGIN|END) [A-Z ]+-----", "").replaceAll("\\s", "");
    byte[] der;
    try
    {
      der = Base64.getDecoder().decode(b64);
    }
    catch (IllegalArgumentException e)
    {
      throw new CertificateException("Not a PEM or base64 certificate", e);
    }
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    return new NX509Certificate((X509Certificate)cf.generateCertificate(new ByteArrayInputStream(der)));
  }

  public X509Certificate getCertificate() { return cert; }

  private final X509Certificate cert;
}
