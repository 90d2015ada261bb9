/*
 * Fallback channel config factory: the connection service returns INSTANCE when no factory is
 * keyed by its platform type, and every lookup yields a new BNullChannelConfig.
 */
package com.tridium.cloudLink;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BNullChannelConfig;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public final class BNullChannelConfigFactory
  extends BAbstractChannelConfigFactory
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BNullChannelConfigFactory.class);

  public static final BNullChannelConfigFactory INSTANCE = new BNullChannelConfigFactory();

  @Override
  public String getPlatformType()
  {
    return "null";
  }

  @Override
  public BChannelConfig getChannelConfig(String channelName)
  {
    // channelName is ignored, and each call builds a fresh config.
    return new BNullChannelConfig();
  }

  /**
   * Left empty because getChannelConfig is overridden and never reads configTypes.
   */
  @Override
  protected void registerConfigs()
  {
  }
}
