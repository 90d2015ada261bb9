// Stand-in for the host framework (com.tridium.crypto.core.cert): the key purposes of the
// station's certificates - TLS client and TLS server.
package com.tridium.crypto.core.cert;

import javax.baja.nre.security.IKeyPurpose;

public enum KeyPurpose
  implements IKeyPurpose
{
  CLIENT_CERT(0x80 | 0x20, "1.3.6.1.5.5.7.3.2"),
  SERVER_CERT(0x80 | 0x20, "1.3.6.1.5.5.7.3.1");

  KeyPurpose(int keyUsage, String ekuOid)
  {
    this.keyUsage = keyUsage;
    this.ekuOid = ekuOid;
  }

  @Override
  public int getKeyUsage() { return keyUsage; }

  @Override
  public String getExtendedKeyUsageOid() { return ekuOid; }

  private final int keyUsage;
  private final String ekuOid;
}
