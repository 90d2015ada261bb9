// Stand-in for the host framework (com.tridium.crypto.core.io): the cipher suites the station
// recommends for TLS (TLS 1.3 suites and the TLS 1.2 forward-secret AEAD suites).
package com.tridium.crypto.core.io;

public final class CryptoSupport
{
  private CryptoSupport() {}

  public static String[] getRecommendedCipherSuites() { return SUITES.clone(); }

  private static final String[] SUITES = {
    "TLS_AES_256_GCM_SHA384",
    "TLS_AES_128_GCM_SHA256",
    "TLS_CHACHA20_POLY1305_SHA256",
    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
    "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
    "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
  };
}
