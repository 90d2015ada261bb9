// Stand-in for the host framework (com.tridium.crypto.core.io): the trust manager of TLS
// clients. A server chain is trusted when the station's trusted certificates or the JDK's
// default ones vouch for it, or else when the exemption approver approves it.
package com.tridium.crypto.core.io;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.tridium.crypto.core.cert.DefaultExemptionApprover;
import com.tridium.nre.security.ISecurityInfoProvider;

public class CoreClientTrustManager
  implements X509TrustManager
{
  public static CoreClientTrustManager make(ISecurityInfoProvider provider, Supplier<? extends DefaultExemptionApprover> approver)
  {
    return new CoreClientTrustManager(provider, approver);
  }

  private CoreClientTrustManager(ISecurityInfoProvider provider, Supplier<? extends DefaultExemptionApprover> approver)
  {
    this.provider = provider;
    this.approver = approver;
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    CertificateException failure;
    try
    {
      X509TrustManager station = trustManager(provider.getTrustedCertificates());
      if (station != null)
      {
        station.checkServerTrusted(chain, authType);
        return;
      }
      failure = new CertificateException("No trusted certificates in the station");
    }
    catch (CertificateException e)
    {
      failure = e;
    }
    try
    {
      trustManager(null).checkServerTrusted(chain, authType);
      return;
    }
    catch (CertificateException e)
    {
      failure.addSuppressed(e);
    }
    DefaultExemptionApprover a = approver == null ? null : approver.get();
    if (a != null && a.approve(chain, authType)) return;
    throw failure;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    throw new CertificateException("Client certificates are not checked by a client trust manager");
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    List<X509Certificate> out = new ArrayList<>(Arrays.asList(provider.getTrustedCertificates()));
    try
    {
      out.addAll(Arrays.asList(trustManager(null).getAcceptedIssuers()));
    }
    catch (CertificateException e)
    {
      // only the station's certificates then
    }
    return out.toArray(new X509Certificate[0]);
  }

  /** The JDK's PKIX trust manager over the given certificates (null: the JDK's own), or null when none are given. */
  private static X509TrustManager trustManager(X509Certificate[] certs) throws CertificateException
  {
    try
    {
      KeyStore ks = null;
      if (certs != null)
      {
        if (certs.length == 0) return null;
        ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        for (int i = 0; i < certs.length; i++) ks.setCertificateEntry("trusted" + i, certs[i]);
      }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ks);
      for (TrustManager tm : tmf.getTrustManagers())
      {
        if (tm instanceof X509TrustManager) return (X509TrustManager)tm;
      }
      throw new CertificateException("No X509 trust manager");
    }
    catch (GeneralSecurityException | java.io.IOException e)
    {
      throw new CertificateException("Cannot make a trust manager", e);
    }
  }

  private final ISecurityInfoProvider provider;
  private final Supplier<? extends DefaultExemptionApprover> approver;
}
