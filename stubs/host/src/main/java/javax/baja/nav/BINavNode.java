// Stand-in for the host framework (javax.baja.nav): an object of the navigation tree, with its ord.
package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BINavNode
  extends BInterface
{
  BOrd getNavOrd();

  Type TYPE = Sys.loadType(BINavNode.class);
}
