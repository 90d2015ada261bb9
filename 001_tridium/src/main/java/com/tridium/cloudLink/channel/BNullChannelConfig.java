/*
 * Single-transport placeholder configuration that reports platform type "NONE". Its validation is
 * empty, so it never adds errors.
 */
package com.tridium.cloudLink.channel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BNullChannelConfig
  extends BMonoTransportChannelConfig
{

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullChannelConfig.class);

  /**
   * Intentionally empty, so the transport configuration is not validated either.
   */
  @Override
  public void validateConfiguration(String prefix, StringBuilder err)
  {

  }

  @Override
  public String getPlatformType()
  {
    return "NONE";
  }
}
