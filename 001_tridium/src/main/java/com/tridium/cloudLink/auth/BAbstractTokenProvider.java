/*
 * Base component for objects that supply an optional token string for a given messaging channel
 * and report whether they can authenticate at all.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.channel.BMessagingChannel;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BAbstractTokenProvider extends BComponent
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public abstract Optional<String> getToken(BMessagingChannel messagingChannel);
  public abstract boolean canAuthenticate();

  public static final Type TYPE = Sys.loadType(BAbstractTokenProvider.class);
}
