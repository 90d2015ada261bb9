package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * FederatedIdentityOcspRequest builds the Online Certificate Status Protocol (OCSP) request that
 * asks for the revocation status of a device certificate. The request is posted to the OCSP
 * responder named in the certificate's Authority Information Access extension, with the
 * certificate's alias as the client certificate.
 */
public class FederatedIdentityOcspRequest implements IMessageBuilder
{
  /**
   * @param certAlias the key store alias of the certificate.
   * @param certificate the certificate whose status is asked.
   * @param issuer the certificate of the issuer of {@code certificate}.
   */
  public FederatedIdentityOcspRequest(String certAlias, X509Certificate certificate, X509Certificate issuer)
    throws CertificateEncodingException, OperatorCreationException, OCSPException
  {
    this.certAlias = certAlias;
    this.certificate = certificate;
    this.certificateID = new CertificateID(
      new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
      new JcaX509CertificateHolder(issuer),
      certificate.getSerialNumber());
  }

  /**
   * The id of the certificate in the request, which matches the entry of the response.
   */
  public CertificateID getCertificateID()
  {
    return certificateID;
  }

  /**
   * Create the IMessage for this OCSP request.
   *
   * @return IMessage, or null when the certificate names no OCSP responder or the request cannot
   * be encoded.
   */
  @Override
  public IMessage toMessage(boolean isFinal)
  {
    byte[] body;
    URL url;
    try
    {
      String responder = getOcspResponder();
      if (responder == null)
      {
        log.info("The certificate names no OCSP responder");
        return null;
      }
      url = new URL(responder);
      body = new OCSPReqBuilder().addRequest(certificateID).build().getEncoded();
    }
    catch (MalformedURLException ex)
    {
      log.log(Level.INFO, "Unable to build URL for OCSP request", log.isLoggable(Level.FINE) ? ex : null);
      return null;
    }
    catch (Exception ex)
    {
      log.log(Level.INFO, "Unable to serialize OCSP request", log.isLoggable(Level.FINE) ? ex : null);
      return null;
    }

    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending OCSP request message with correlation " + correlationId);
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url,
      Collections.singletonMap("x-activity-id", correlationId))
      .mimeType(OCSP_REQUEST_MIME_TYPE)
      .certAlias(certAlias)
      .body(body)
      .build();
  }

  // The URI of the first OCSP access description of the certificate, or null when it has none.
  private String getOcspResponder()
    throws CertificateEncodingException
  {
    JcaX509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
    if (holder.getExtensions() == null)
    {
      return null;
    }
    AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(holder.getExtensions());
    if (aia == null)
    {
      return null;
    }
    for (AccessDescription description : aia.getAccessDescriptions())
    {
      GeneralName location = description.getAccessLocation();
      if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod()) &&
          location.getTagNo() == GeneralName.uniformResourceIdentifier)
      {
        return ASN1IA5String.getInstance(location.getName()).getString();
      }
    }
    return null;
  }

  private final String certAlias;
  private final X509Certificate certificate;
  private final CertificateID certificateID;

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  private static final String OCSP_REQUEST_MIME_TYPE = "application/ocsp-request";
}
