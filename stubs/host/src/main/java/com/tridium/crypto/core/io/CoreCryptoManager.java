// Stand-in for the host framework (com.tridium.crypto.core.io): the station's TLS contexts, made
// from the station key store (key entries as client or server certificates, trusted entries).
package com.tridium.crypto.core.io;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.baja.nre.security.ClientTlsParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.util.ssl.SslContextFactory;

import com.tridium.nre.security.ISecurityInfoProvider;

public final class CoreCryptoManager
  implements ISecurityInfoProvider
{
  private CoreCryptoManager() {}

  public static CoreCryptoManager get() { return INSTANCE; }

  public ICoreKeyStore getKeyStore() { return StationKeyStore.get(); }

  @Override
  public X509Certificate[] getTrustedCertificates() { return StationKeyStore.get().getTrustedCertificates(); }

  /**
   * A Jetty client TLS factory: the protocol and client certificate of the parameters, the given
   * trust managers. With requireClientCert, a missing key entry for the alias is an error;
   * otherwise the client then connects without a certificate.
   */
  public SslContextFactory getSslContextFactory(ClientTlsParameters params, X509TrustManager[] trustManagers, boolean requireClientCert)
    throws GeneralSecurityException
  {
    String alias = params.getCertAlias();
    if (requireClientCert && (alias == null || !StationKeyStore.get().isKeyEntry(alias)))
      throw new GeneralSecurityException("No key entry for client certificate alias " + alias);
    SslContextFactory.Client f = new SslContextFactory.Client();
    f.setSslContext(makeContext(params.getProtocol(), alias, trustManagers));
    f.setIncludeProtocols(params.getProtocol());
    return f;
  }

  /** A TLS context with the key entry under alias (none when null) and the given trust managers. */
  public SSLContext makeContext(String protocol, String alias, X509TrustManager[] trustManagers)
    throws GeneralSecurityException
  {
    SSLContext ctx = SSLContext.getInstance(protocol == null ? "TLS" : protocol);
    ctx.init(keyManagers(alias), trustManagers, null);
    return ctx;
  }

  private static KeyManager[] keyManagers(String alias)
  {
    StationKeyStore ks = StationKeyStore.get();
    if (alias == null || !ks.isKeyEntry(alias)) return null;
    return new KeyManager[] { new AliasKeyManager(alias, ks.getPrivateKey(alias), ks.getCertificateChain(alias)) };
  }

  /** Presents one key entry, as client or as server, for the key types that match its key. */
  private static final class AliasKeyManager
    extends X509ExtendedKeyManager
  {
    AliasKeyManager(String alias, PrivateKey key, X509Certificate[] chain)
    {
      this.alias = alias;
      this.key = key;
      this.chain = chain;
    }

    private String match(String... keyTypes)
    {
      for (String t : keyTypes) if (key.getAlgorithm().equals(t)) return alias;
      return null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) { return match(keyType) == null ? null : new String[] { alias }; }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return match(keyType); }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) { return match(keyType); }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) { return match(keyType) == null ? null : new String[] { alias }; }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return match(keyType); }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) { return match(keyType); }

    @Override
    public X509Certificate[] getCertificateChain(String a) { return alias.equals(a) ? chain.clone() : null; }

    @Override
    public PrivateKey getPrivateKey(String a) { return alias.equals(a) ? key : null; }

    private final String alias;
    private final PrivateKey key;
    private final X509Certificate[] chain;
  }

  private static final CoreCryptoManager INSTANCE = new CoreCryptoManager();
}
