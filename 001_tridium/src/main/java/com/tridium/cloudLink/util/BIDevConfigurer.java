package com.tridium.cloudLink.util;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public interface BIDevConfigurer extends BInterface {
  public static final Type TYPE = Sys.loadType(BIDevConfigurer.class);

  /**
   * invoke update on the device
   * @return configuration result, null by default
   */
  default Object configure(BAbstractClientAuthenticator auth, Object... configInputs) {
    // The default does nothing and returns null, so callers must accept a null result.
    return null;
  }
}
