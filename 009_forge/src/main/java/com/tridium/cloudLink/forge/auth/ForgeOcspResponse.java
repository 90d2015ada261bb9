/*
 * Decodes an OCSP reply for certificates signed by a given issuer and answers status lookups by
 * certificate ID. The constructor keeps the per-certificate responses only when four conditions
 * hold: the HTTP status is 200, the OCSP status is SUCCESSFUL, the payload is a basic response,
 * and its signature verifies against the issuer. Otherwise the list is empty and every lookup
 * yields UnknownStatus.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;

import java.security.cert.X509Certificate;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * The ForgeOcspResponse class represents a deserialized Online Certificate Status Protocol (OCSP)
 * response message.
 */
public class ForgeOcspResponse
{
   public ForgeOcspResponse(HttpResponseMessage response, X509Certificate issuer) throws Exception
   {
      statusCode = response.getStatusCode();
      if (statusCode != 200)
      {
         responses = EMPTY_RESPONSES;
         return;
      }
      final OCSPResp ocspResponse = new OCSPResp(response.getPayload());
      final Object ocspResponseObject = ocspResponse.getResponseObject();
      if ((ocspResponse.getStatus() == OCSPResp.SUCCESSFUL) && (ocspResponseObject instanceof BasicOCSPResp))
      {
         final BasicOCSPResp ocspResponseData = (BasicOCSPResp)ocspResponseObject;
         // Verification happens before the responses are stored. A bad signature throws out of the
         // constructor instead of leaving an empty list.
         validateOcspSignature(ocspResponseData, issuer);
         responses = ocspResponseData.getResponses();
      }
      else
      {
         responses = EMPTY_RESPONSES;
      }
   }

   public CertificateStatus getCertStatus(CertificateID certificateID)
   {
      // A linear scan returns the status of the first response whose ID equals the one requested.
      // In BouncyCastle a null status means GOOD, so callers must not treat null as "not found".
      for (SingleResp resp : responses)
      {
         if (resp.getCertID().equals(certificateID))
         {
            return resp.getCertStatus();
         }
      }

      return new UnknownStatus();
   }

   private final int statusCode;
   private final SingleResp[] responses;

   /**
    * Builds a verifier from the issuer certificate's public key and throws when the response
    * signature does not match it.
    */
   private static void validateOcspSignature(BasicOCSPResp basicResp,
                                             X509Certificate issuer) throws Exception
   {
      // check signature
      if (!basicResp.isSignatureValid(new JcaContentVerifierProviderBuilder()
         .build(issuer)))
      {
         throw new Exception("Invalid signature in OCSP response");
      }
   }

   /**
    * Final and empty, so no subclass can add finalization behaviour to instances.
    */
   @Override
   protected final void finalize() throws Throwable
   {
   }

   private static final SingleResp[] EMPTY_RESPONSES = new SingleResp[0];
}
