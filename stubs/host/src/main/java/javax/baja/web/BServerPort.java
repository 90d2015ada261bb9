// Stand-in for the host framework (javax.baja.web): a server's port. Port 0 lets the server pick
// a free port, which it then writes here.
package javax.baja.web;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BServerPort
  extends BStruct
{
  public static final Property publicServerPort = newProperty(0, 443, null);

  public int getPublicServerPort() { return getInt(publicServerPort); }
  public void setPublicServerPort(int v) { setInt(publicServerPort, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerPort.class);

  public BServerPort() {}
}
