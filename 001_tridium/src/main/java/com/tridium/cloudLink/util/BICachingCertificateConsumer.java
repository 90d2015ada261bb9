package com.tridium.cloudLink.util;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implementers expose the action used to update their certificate.
 */
@NiagaraType
public interface BICachingCertificateConsumer extends BInterface {

  /**
   * Type for BICachingCertificateConsumer
   */
  public static final Type TYPE = Sys.loadType(BICachingCertificateConsumer.class);

  /**
   * Get the action that updates the certificate.
   */
  Action getCertificateUpdateAction();
}
