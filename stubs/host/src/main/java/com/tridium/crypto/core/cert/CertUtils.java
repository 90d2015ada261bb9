// Stand-in for the host framework (com.tridium.crypto.core.cert): self-signed certificates and
// certificate signing requests, made with BouncyCastle.
package com.tridium.crypto.core.cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509CertificateEntry;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public final class CertUtils
{
  private CertUtils() {}

  /** A certificate of the key pair's public key, signed with its private key. */
  public static NX509CertificateEntry generateSelfSignedCert(KeyPair keyPair, NCertificateParameters p)
    throws Exception
  {
    BigInteger serial = p.getSerialNumber() > 0 ? BigInteger.valueOf(p.getSerialNumber()) : new BigInteger(63, RANDOM).add(BigInteger.ONE);
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
      new X500Name(p.getIssuerDn()), serial, p.getNotBefore(), p.getNotAfter(), new X500Name(p.getSubjectDn()), keyPair.getPublic());
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
    IKeyPurpose purpose = p.getPurpose();
    if (purpose != null)
    {
      b.addExtension(Extension.keyUsage, true, new KeyUsage(purpose.getKeyUsage()));
      b.addExtension(Extension.extendedKeyUsage, false,
        new ExtendedKeyUsage(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(purpose.getExtendedKeyUsageOid()))));
    }
    List<GeneralName> names = new ArrayList<>();
    if (p.getDnsNames() != null) for (String n : p.getDnsNames()) names.add(new GeneralName(GeneralName.dNSName, n));
    if (p.getIpAddresses() != null) for (String n : p.getIpAddresses()) names.add(new GeneralName(GeneralName.iPAddress, n));
    if (!names.isEmpty())
      b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
    ContentSigner signer = signer(keyPair.getPrivate(), p.getSignatureAlgorithm());
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(signer));
    return new NX509CertificateEntry(p.getAlias(), new X509Certificate[] { cert }, keyPair.getPrivate());
  }

  /** A request to certify the entry's subject and public key, signed with the entry's private key. */
  public static NPKCS10CertificationRequest generateCSR(IX509CertificateEntry entry)
    throws Exception
  {
    X509Certificate cert = entry.getCertificates()[0];
    JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(
      X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), cert.getPublicKey());
    return new NPKCS10CertificationRequest(b.build(signer(entry.getPrivateKey(), null)));
  }

  private static ContentSigner signer(PrivateKey key, String algorithm) throws Exception
  {
    if (algorithm == null) algorithm = key.getAlgorithm().startsWith("EC") ? "SHA256withECDSA" : "SHA256withRSA";
    return new JcaContentSignerBuilder(algorithm).build(key);
  }

  private static final SecureRandom RANDOM = new SecureRandom();
}
