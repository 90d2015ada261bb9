// Stand-in for the host framework (javax.baja.security.crypto): hands out the station's key store
// and trust store (both kept in one key store file in the station home).
package javax.baja.security.crypto;

import com.tridium.crypto.core.io.StationKeyStore;

public final class CertManagerFactory
{
  private CertManagerFactory() {}

  public static CertManagerFactory getInstance() { return INSTANCE; }

  public IKeyStore getKeyStore() { return StationKeyStore.get(); }

  public ITrustStore getUserTrustStore() { return StationKeyStore.get(); }

  private static final CertManagerFactory INSTANCE = new CertManagerFactory();
}
