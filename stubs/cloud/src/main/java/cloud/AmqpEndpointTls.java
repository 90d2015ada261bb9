// Stand-in for the cloud side: the TLS identity of the cloud stand-in (its own CA, a server certificate that CA signs, CSR signing and OCSP answers).
package cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Makes the stand-in's CA (a self-signed certificate) and a server certificate for localhost and
 * 127.0.0.1 signed by it, writes both as PEM (the CA first: that is what the station's trust store
 * imports) and builds the server TLS context, shared by the AMQP endpoint and the HTTPS API. The
 * server asks for a client certificate but does not require one, and takes any it is given (SASL
 * EXTERNAL and the certificate-authenticated API calls rest on it). The CA (for Forge, an
 * intermediate CA it signs) also signs the CSRs the station sends and answers OCSP requests for
 * what it signed. The keys and certificates are made once and kept in a PKCS12 file beside the
 * PEM, so that a restarted stand-in is still trusted.
 */
final class AmqpEndpointTls
{
  /** The identity whose certificates are in pemFile; made (and the file written) when there is none yet or the file is gone. */
  static AmqpEndpointTls identity(File pemFile, Consumer<String> out) throws Exception
  {
    synchronized (IDENTITIES)
    {
      String key = pemFile.getAbsolutePath();
      AmqpEndpointTls identity = IDENTITIES.get(key);
      if (identity == null || !pemFile.exists())
      {
        identity = new AmqpEndpointTls(pemFile, out);
        IDENTITIES.put(key, identity);
      }
      return identity;
    }
  }

  /** The server context of the identity in pemFile. */
  static SSLContext makeServerContext(File pemFile, Consumer<String> out) throws Exception
  {
    return identity(pemFile, out).context();
  }

  private AmqpEndpointTls(File pemFile, Consumer<String> out) throws Exception
  {
    // The identity is kept beside the PEM, so that a restarted stand-in shows the certificate the
    // station already trusts.
    File storeFile = new File(pemFile.getPath().replaceFirst("\\.pem$", "") + ".p12");
    KeyStore kept = KeyStore.getInstance("PKCS12");
    if (storeFile.isFile())
    {
      try (InputStream in = new FileInputStream(storeFile))
      {
        kept.load(in, PASSWORD);
      }
    }
    else
    {
      kept.load(null, null);
      generate(kept);
      storeFile.getAbsoluteFile().getParentFile().mkdirs();
      try (OutputStream o = new FileOutputStream(storeFile))
      {
        kept.store(o, PASSWORD);
      }
    }
    caCert = (X509Certificate)kept.getCertificate("ca");
    caKeys = new KeyPair(caCert.getPublicKey(), (PrivateKey)kept.getKey("ca", PASSWORD));
    intermediateCert = (X509Certificate)kept.getCertificate("intermediate");
    intermediateKeys = new KeyPair(intermediateCert.getPublicKey(), (PrivateKey)kept.getKey("intermediate", PASSWORD));
    X509Certificate cert = (X509Certificate)kept.getCertificate("endpoint");

    writePem(pemFile, caCert, cert);

    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, null);
    keyStore.setKeyEntry("endpoint", kept.getKey("endpoint", PASSWORD), PASSWORD, new Certificate[] { cert, caCert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, PASSWORD);

    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), new TrustManager[] { new AnyClient(out) }, new SecureRandom());
    serverContext = new SSLContext(new WantClientAuth(context), context.getProvider(), context.getProtocol()) {};
  }

  /** A new CA (entry "ca"), the intermediate CA it signs ("intermediate") and the server certificate it signs ("endpoint"). */
  private static void generate(KeyStore kept) throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    KeyPair caKeys = gen.generateKeyPair();
    KeyPair serverKeys = gen.generateKeyPair();

    long now = System.currentTimeMillis();
    X500Name caName = new X500Name("CN=Cloud stand-in CA, O=Cloud stand-in");
    JcaX509v3CertificateBuilder ca = new JcaX509v3CertificateBuilder(caName, serial(), new Date(now - DAY),
      new Date(now + 3650 * DAY), caName, caKeys.getPublic());
    ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    ca.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
    X509Certificate caCert = convert(ca.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));

    // The Forge answers name a chain of three: device certificate, intermediate CA, root CA.
    KeyPair intermediateKeys = gen.generateKeyPair();
    JcaX509v3CertificateBuilder inter = new JcaX509v3CertificateBuilder(caName, serial(), new Date(now - DAY),
      new Date(now + 3650 * DAY), new X500Name("CN=Cloud stand-in intermediate CA, O=Cloud stand-in"), intermediateKeys.getPublic());
    inter.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
    inter.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
    X509Certificate intermediateCert = convert(inter.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));

    X500Name name = new X500Name("CN=localhost, O=Cloud stand-in");
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName, serial(),
      new Date(now - DAY), new Date(now + 730 * DAY), name, serverKeys.getPublic());
    builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
      new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
    builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
    X509Certificate cert = convert(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));

    kept.setKeyEntry("ca", caKeys.getPrivate(), PASSWORD, new Certificate[] { caCert });
    kept.setKeyEntry("intermediate", intermediateKeys.getPrivate(), PASSWORD, new Certificate[] { intermediateCert, caCert });
    kept.setKeyEntry("endpoint", serverKeys.getPrivate(), PASSWORD, new Certificate[] { cert, caCert });
  }

  SSLContext context()
  {
    return serverContext;
  }

  X509Certificate caCertificate()
  {
    return caCert;
  }

  /** The intermediate CA (signed by the CA) that signs the Forge device certificates. */
  X509Certificate intermediateCertificate()
  {
    return intermediateCert;
  }

  /**
   * Signs the request's subject and public key with the CA, for TLS client authentication, valid
   * for the given hours; the certificate names ocspUrl as its OCSP responder (when not null).
   *
   * @throws IllegalArgumentException when the request's own signature does not verify
   */
  synchronized X509Certificate sign(PKCS10CertificationRequest csr, String ocspUrl, long hours) throws Exception
  {
    return sign(csr, ocspUrl, hours, false);
  }

  /** As {@link #sign(PKCS10CertificationRequest, String, int)}, by the intermediate CA when intermediate is true. */
  synchronized X509Certificate sign(PKCS10CertificationRequest csr, String ocspUrl, long hours, boolean intermediate) throws Exception
  {
    if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
    {
      throw new IllegalArgumentException("the CSR's signature does not verify");
    }
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new JcaX509CertificateHolder(intermediate ? intermediateCert : caCert).getSubject(),
      serial(), new Date(now - 60_000L), new Date(now + hours * DAY / 24), csr.getSubject(),
      new JcaPKCS10CertificationRequest(csr).getPublicKey());
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
    builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
    if (ocspUrl != null)
    {
      builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
        AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
    }
    X509Certificate cert = convert(builder.build(new JcaContentSignerBuilder("SHA256withRSA")
      .build((intermediate ? intermediateKeys : caKeys).getPrivate())));
    issued.add(cert.getSerialNumber());
    return cert;
  }

  /**
   * Answers a DER OCSP request: "good" for each certificate the CA or the intermediate CA issued,
   * "unknown" for others, signed with the key of the issuer the request names (the CA's when it
   * names neither).
   */
  synchronized byte[] ocsp(byte[] request, StringBuilder summary) throws Exception
  {
    OCSPReq req = new OCSPReq(request);
    X509CertificateHolder caHolder = new JcaX509CertificateHolder(caCert);
    X509CertificateHolder interHolder = new JcaX509CertificateHolder(intermediateCert);
    boolean byIntermediate = req.getRequestList().length > 0
      && req.getRequestList()[0].getCertID().matchesIssuer(interHolder, new JcaDigestCalculatorProviderBuilder().build());
    X509CertificateHolder signer = byIntermediate ? interHolder : caHolder;
    BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(signer.getSubjectPublicKeyInfo(),
      new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1));
    for (Req one : req.getRequestList())
    {
      BigInteger serial = one.getCertID().getSerialNumber();
      boolean known = issued.contains(serial) && one.getCertID().matchesIssuer(signer, new JcaDigestCalculatorProviderBuilder().build());
      builder.addResponse(one.getCertID(), known ? CertificateStatus.GOOD : new UnknownStatus());
      summary.append("serial ").append(serial.toString(16)).append(known ? ": good " : ": unknown ");
    }
    BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build((byIntermediate ? intermediateKeys : caKeys).getPrivate()),
      new X509CertificateHolder[] { signer }, new Date());
    return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
  }

  private static X509Certificate convert(X509CertificateHolder holder) throws Exception
  {
    return new JcaX509CertificateConverter().getCertificate(holder);
  }

  private static BigInteger serial()
  {
    return new BigInteger(63, RANDOM).add(BigInteger.ONE);
  }

  private static void writePem(File pemFile, X509Certificate... certs) throws IOException
  {
    File dir = pemFile.getAbsoluteFile().getParentFile();
    if (dir != null) dir.mkdirs();
    try (Writer w = new FileWriter(pemFile); JcaPEMWriter pem = new JcaPEMWriter(w))
    {
      for (X509Certificate cert : certs) pem.writeObject(cert);
    }
  }

  /** The server context with "want client auth" on every engine it makes. */
  private static final class WantClientAuth extends SSLContextSpi
  {
    WantClientAuth(SSLContext delegate) { this.delegate = delegate; }

    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) { throw new UnsupportedOperationException(); }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() { return delegate.getSocketFactory(); }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() { return delegate.getServerSocketFactory(); }

    @Override
    protected SSLEngine engineCreateSSLEngine() { return want(delegate.createSSLEngine()); }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) { return want(delegate.createSSLEngine(host, port)); }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() { return delegate.getServerSessionContext(); }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() { return delegate.getClientSessionContext(); }

    private static SSLEngine want(SSLEngine engine)
    {
      engine.setUseClientMode(false);
      engine.setWantClientAuth(true);
      return engine;
    }

    private final SSLContext delegate;
  }

  /** Takes any client certificate and prints its subject. */
  private static final class AnyClient extends X509ExtendedTrustManager
  {
    AnyClient(Consumer<String> out) { this.out = out; }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) { print(chain); }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) { print(chain); }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { print(chain); }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) { }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) { }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }

    @Override
    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }

    private void print(X509Certificate[] chain)
    {
      if (chain != null && chain.length > 0) out.accept("TLS client certificate: " + chain[0].getSubjectX500Principal().getName());
    }

    private final Consumer<String> out;
  }

  private static final Map<String, AmqpEndpointTls> IDENTITIES = new HashMap<>();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final long DAY = 24L * 3600 * 1000;
  private static final char[] PASSWORD = "endpoint".toCharArray();

  private final KeyPair caKeys;
  private final X509Certificate caCert;
  private final KeyPair intermediateKeys;
  private final X509Certificate intermediateCert;
  private final SSLContext serverContext;
  private final Set<BigInteger> issued = new HashSet<>();
}
