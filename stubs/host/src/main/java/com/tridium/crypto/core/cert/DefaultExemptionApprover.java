// Stand-in for the host framework (com.tridium.crypto.core.cert): decides whether a server
// certificate that no trusted certificate vouches for may be used anyway. With no user to ask,
// it refuses.
package com.tridium.crypto.core.cert;

import java.security.cert.X509Certificate;

public class DefaultExemptionApprover
{
  public DefaultExemptionApprover() {}

  public boolean approve(X509Certificate[] chain, String authType) { return false; }
}
