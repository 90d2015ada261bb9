// Stand-in for the host framework (javax.baja.security.crypto): makes self-signed certificates.
package javax.baja.security.crypto;

import java.security.KeyPair;
import java.util.Date;

import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509CertificateEntry;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NCertificateParameters;

public final class X509CertificateFactory
{
  private X509CertificateFactory() {}

  public static X509CertificateFactory getInstance() { return INSTANCE; }

  /** A certificate of the key pair's public key signed with its private key; see CertUtils. */
  public IX509CertificateEntry generateSelfSignedCert(KeyPair keyPair, String alias, String subjectDn, String issuerDn,
                                                      Date notBefore, Date notAfter, IKeyPurpose purpose,
                                                      String[] dnsNames, String[] ipAddresses)
    throws Exception
  {
    return CertUtils.generateSelfSignedCert(keyPair,
      new NCertificateParameters(alias, subjectDn, issuerDn, notBefore, notAfter, 0, purpose, dnsNames, ipAddresses, null));
  }

  private static final X509CertificateFactory INSTANCE = new X509CertificateFactory();
}
