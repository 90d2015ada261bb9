package com.tridium.cloudLink.transport;

import java.io.IOException;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Placeholder transport for when none is configured. It has no transport type, canSend is false,
 * and send throws.
 */
@NiagaraType
public class BNullTransport extends BAbstractTransport
{
  /*-
  class BNullTransport
  {
  }
  -*/
  //region Type
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNullTransport.class);
  //endregion Type

  //region Messaging
  @Override
  public String getTransportType()
  {
    // A null type never matches in BTransportsFolder.getTransport, so this transport is never
    // returned by type.
    return null; // no value when not configured.
  }

  @Override
  public void send(MessageWrapper<? extends IMessage> payload) throws IOException
  {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public boolean canSend()
  {
    return false;
  }
  //endregion Messaging

  //region Service types
  public Type[] getServiceTypes() { return new Type[]{ TYPE }; }
  //endregion Service types
}
