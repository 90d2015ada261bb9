/*
 * Token provider that never supplies a token: getToken gives an empty Optional for any channel,
 * and canAuthenticate is always false.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.channel.BMessagingChannel;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BNullTokenProvider extends BAbstractTokenProvider
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BNullTokenProvider.class);

  @Override
  public Optional<String> getToken(BMessagingChannel messagingChannel)
  {
    return Optional.empty();
  }

  @Override
  public boolean canAuthenticate()
  {
    return false;
  }
}
