/*
 * Placeholder authenticator that cannot authenticate and is never registered. It adds no message
 * handler properties, returns null for its platform properties and system id, and lists only its
 * own type as its service type.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.BAbstractTransport;

import java.util.Map;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BNullClientAuthenticator
  extends BAbstractClientAuthenticator
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BNullClientAuthenticator.class);

  @Override
  public String getSystemId()
  {
    // Overrides the getter, so callers get null whatever the systemId slot holds.
    return null;
  }

  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps) {}

  @Override
  public Map<String, Object> getPlatformProperties()
  {
    return null;
  }

  @Override
  public boolean canAuthenticate()
  {
    return false;
  }

  @Override
  public boolean isRegistered()
  {
    return false;
  }

  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

}
