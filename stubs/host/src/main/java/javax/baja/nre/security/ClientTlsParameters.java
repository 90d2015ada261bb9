// Stand-in for the host framework (javax.baja.nre.security): how a TLS client connects - the
// protocol ("TLSv1.2", "TLSv1.3") and the key store alias of its client certificate (or null).
package javax.baja.nre.security;

public final class ClientTlsParameters
{
  public ClientTlsParameters(String protocol, String certAlias)
  {
    this.protocol = protocol;
    this.certAlias = certAlias;
  }

  public String getProtocol() { return protocol; }
  public String getCertAlias() { return certAlias; }

  private final String protocol;
  private final String certAlias;
}
