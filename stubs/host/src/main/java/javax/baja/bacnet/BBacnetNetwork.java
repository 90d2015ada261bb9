// Stand-in for the host framework (javax.baja.bacnet): the BACnet driver network. It talks to no
// real network: its devices and points are the ones the station holds.
package javax.baja.bacnet;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetNetwork
  extends BDeviceNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetNetwork.class);
}
