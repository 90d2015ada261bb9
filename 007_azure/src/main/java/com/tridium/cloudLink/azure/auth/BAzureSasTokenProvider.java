/*
 * Token provider that never supplies a token: getToken always returns an empty Optional and
 * canAuthenticate always returns false, whatever channel is passed in.
 */
package com.tridium.cloudLink.azure.auth;

import com.tridium.cloudLink.auth.BAbstractTokenProvider;
import com.tridium.cloudLink.channel.BMessagingChannel;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BAzureSasTokenProvider extends BAbstractTokenProvider
{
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

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAzureSasTokenProvider.class);
}
