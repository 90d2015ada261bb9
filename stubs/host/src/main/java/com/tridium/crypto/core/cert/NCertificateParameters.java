// Stand-in for the host framework (com.tridium.crypto.core.cert): what a new certificate says -
// alias, subject and issuer names, validity, serial number (0: random), key purpose, optional
// DNS names and IP addresses (subject alternative names) and signature algorithm (null: SHA-256
// with the key's algorithm).
package com.tridium.crypto.core.cert;

import java.util.Date;

import javax.baja.nre.security.IKeyPurpose;

public class NCertificateParameters
{
  public NCertificateParameters(String alias, String subjectDn, String issuerDn, Date notBefore, Date notAfter,
                                int serialNumber, IKeyPurpose purpose, String[] dnsNames, String[] ipAddresses,
                                String signatureAlgorithm)
  {
    this.alias = alias;
    this.subjectDn = subjectDn;
    this.issuerDn = issuerDn;
    this.notBefore = notBefore;
    this.notAfter = notAfter;
    this.serialNumber = serialNumber;
    this.purpose = purpose;
    this.dnsNames = dnsNames;
    this.ipAddresses = ipAddresses;
    this.signatureAlgorithm = signatureAlgorithm;
  }

  public String getAlias() { return alias; }
  public String getSubjectDn() { return subjectDn; }
  public String getIssuerDn() { return issuerDn; }
  public Date getNotBefore() { return notBefore; }
  public Date getNotAfter() { return notAfter; }
  public int getSerialNumber() { return serialNumber; }
  public IKeyPurpose getPurpose() { return purpose; }
  public String[] getDnsNames() { return dnsNames; }
  public String[] getIpAddresses() { return ipAddresses; }
  public String getSignatureAlgorithm() { return signatureAlgorithm; }

  private final String alias;
  private final String subjectDn;
  private final String issuerDn;
  private final Date notBefore;
  private final Date notAfter;
  private final int serialNumber;
  private final IKeyPurpose purpose;
  private final String[] dnsNames;
  private final String[] ipAddresses;
  private final String signatureAlgorithm;
}
