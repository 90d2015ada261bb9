// Stand-in for the host framework (com.tridium.crypto.core.io): the TLS socket factory of HTTPS
// clients - the protocol and client certificate of the parameters, the station's trust.
package com.tridium.crypto.core.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.baja.nre.security.ClientTlsParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class CryptoCoreClientSocketFactory
  extends SSLSocketFactory
{
  public CryptoCoreClientSocketFactory(ClientTlsParameters params)
    throws GeneralSecurityException
  {
    this.protocol = params.getProtocol();
    X509TrustManager tm = CoreClientTrustManager.make(CoreCryptoManager.get(), () -> null);
    this.delegate = CoreCryptoManager.get().makeContext(protocol, params.getCertAlias(), new X509TrustManager[] { tm }).getSocketFactory();
  }

  @Override
  public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }

  @Override
  public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
  {
    return configure(delegate.createSocket(s, host, port, autoClose));
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException
  {
    return configure(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
  {
    return configure(delegate.createSocket(host, port, localHost, localPort));
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException
  {
    return configure(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
  {
    return configure(delegate.createSocket(address, port, localAddress, localPort));
  }

  private Socket configure(Socket s)
  {
    if (protocol != null && s instanceof SSLSocket) ((SSLSocket)s).setEnabledProtocols(new String[] { protocol });
    return s;
  }

  private final String protocol;
  private final SSLSocketFactory delegate;
}
