// Stand-in for the host framework (javax.baja.security): a user's password credential.
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPasswordAuthenticator
  extends BStruct
{
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordAuthenticator.class);

  public BPasswordAuthenticator() {}
}
