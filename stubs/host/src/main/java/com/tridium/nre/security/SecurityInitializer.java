// Stand-in for the host framework (com.tridium.nre.security): the station's security set-up - the
// crypto provider key pairs are made with (BouncyCastle) and the source of trusted certificates.
package com.tridium.nre.security;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.tridium.crypto.core.io.CoreCryptoManager;

public final class SecurityInitializer
{
  private SecurityInitializer() {}

  public static SecurityInitializer getInstance() { return INSTANCE; }

  public CryptoProvider getCryptoProvider() { return cryptoProvider; }

  public ISecurityInfoProvider getSecurityInfoProvider() { return CoreCryptoManager.get(); }

  /** The provider of the station's cryptography. */
  public static final class CryptoProvider
  {
    CryptoProvider(Provider provider) { this.provider = provider; }

    public Provider getProvider() { return provider; }

    private final Provider provider;
  }

  private static final SecurityInitializer INSTANCE = new SecurityInitializer();

  private final CryptoProvider cryptoProvider = new CryptoProvider(new BouncyCastleProvider());
}
