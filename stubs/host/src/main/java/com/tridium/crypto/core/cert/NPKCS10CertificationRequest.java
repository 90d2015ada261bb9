// Stand-in for the host framework (com.tridium.crypto.core.cert): a certificate signing request
// (PKCS#10), encoded as PEM.
package com.tridium.crypto.core.cert;

import java.io.IOException;
import java.io.StringWriter;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class NPKCS10CertificationRequest
{
  public NPKCS10CertificationRequest(PKCS10CertificationRequest request) { this.request = request; }

  public PKCS10CertificationRequest getRequest() { return request; }

  public byte[] getEncoded() throws IOException { return request.getEncoded(); }

  /** The request as PEM ("-----BEGIN CERTIFICATE REQUEST-----" ...). */
  public String encodeToString() throws IOException
  {
    StringWriter sw = new StringWriter();
    try (JcaPEMWriter w = new JcaPEMWriter(sw)) { w.writeObject(request); }
    return sw.toString();
  }

  private final PKCS10CertificationRequest request;
}
