/*
 * Authenticator built on a stored username, password and end point string. It can authenticate
 * once a username and a non-default password are set, and counts as registered when the end point
 * is also non-empty. Handler properties always carry the system id, and for connectionless
 * transports they also carry a bearer header taken from a property named after the audience.
 * getConnectionInfo returns the end point and credentials as wrapped values after a permission
 * check.
 */
package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.transport.BAbstractConnectionlessTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "authenticatorId",
    type = "BString",
    defaultValue = "BString.make(\"Password\")",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "usernameAndPassword",
    type = "BUsernameAndPassword",
    defaultValue = "new BUsernameAndPassword()",
    flags = 64
  ),
  @NiagaraProperty(
    name = "endPoint",
    type = "BString",
    defaultValue = "BString.DEFAULT"
  )
})
public class BPasswordAuthenticator
  extends BAbstractClientAuthenticator
{

  // Redeclares the inherited slot with Password as its default, the id that getAuthenticator in
  // the folder compares against.
  public final static Property authenticatorId = newProperty(1, BString.make("Password"), null);

  public final static Property usernameAndPassword = newProperty(64, new BUsernameAndPassword(), null);
  public BUsernameAndPassword getUsernameAndPassword() { return (BUsernameAndPassword)get(usernameAndPassword); }
  public void setUsernameAndPassword(BUsernameAndPassword v) { set(usernameAndPassword, v, null); }

  public final static Property endPoint = newProperty(0, BString.DEFAULT, null);
  public String getEndPoint() { return getString(endPoint); }
  public void setEndPoint(String v) { setString(endPoint, v, null); }

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BPasswordAuthenticator.class);

  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

  public boolean completesStarted() { return true; }

  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps)
  {
    encoderProps.put("SystemId", getSystemId());
    
    if (transport instanceof BAbstractConnectionlessTransport)
    {
      // The token is read from a property whose name is the audience string; if there is no such
      // property, no Authorization entry is added.
      Property pToken = getProperty(audience);
      if (pToken != null)
      {
        BValue token = get(pToken);

        // The value's string form gets a Bearer prefix, so a token abc becomes Bearer abc.
        encoderProps.put("Authorization", "Bearer " + token.toString());
      }
    }
  }

  @Override
  public Map<String, Object> getPlatformProperties()
  {
    return Collections.emptyMap();
  }

  @Override
  public boolean canAuthenticate()
  {
    // Both parts are needed: an empty username, or a password still at its default, gives false.
    return !getUsernameAndPassword().getUsername().isEmpty() && !getUsernameAndPassword().getPassword().isDefault();
  }

  @Override
  public boolean isRegistered()
  {
    return canAuthenticate() && !getEndPoint().isEmpty();
  }

  @Override
  public Map<String, IValueWrapper<?>> getConnectionInfo(String id)
  {
    NiagaraBasicPermission getConnectionStringPermission = new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION");
    SecurityManager sm = System.getSecurityManager();

    // Credentials come back only when a security manager is installed and the service is
    // operational; otherwise the map is empty. When both hold, checkPermission throws
    // SecurityException if the caller lacks the named permission.
    if (sm != null && isOperational())
    {
      sm.checkPermission(getConnectionStringPermission);

      Map<String, IValueWrapper<?>> connectionMap = new HashMap<>();

      connectionMap.put("hostName", new StringWrapper(getEndPoint()));
      connectionMap.put("id", new StringWrapper(getUsernameAndPassword().getUsername()));
      connectionMap.put("token", new PasswordWrapper(getUsernameAndPassword().getPassword()));
      connectionMap.put("clientId", new StringWrapper(getSystemId()));

      return connectionMap;
    }
    else
    {
      return Collections.emptyMap();
    }
  }

}
