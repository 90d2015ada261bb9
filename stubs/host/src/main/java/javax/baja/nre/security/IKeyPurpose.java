// Stand-in for the host framework (javax.baja.nre.security): what a certificate's key is for -
// its key usage bits and extended key usage.
package javax.baja.nre.security;

import com.tridium.crypto.core.cert.KeyPurpose;

public interface IKeyPurpose
{
  IKeyPurpose CLIENT_CERT = KeyPurpose.CLIENT_CERT;
  IKeyPurpose SERVER_CERT = KeyPurpose.SERVER_CERT;

  /** Key usage bits as in X.509 (digitalSignature = 0x80, keyEncipherment = 0x20, ...). */
  int getKeyUsage();

  /** The OID of the extended key usage. */
  String getExtendedKeyUsageOid();
}
