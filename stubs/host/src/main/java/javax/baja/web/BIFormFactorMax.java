// Stand-in for the host framework (javax.baja.web): marks a view that takes the whole screen.
package javax.baja.web;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIFormFactorMax
  extends BInterface
{
  Type TYPE = Sys.loadType(BIFormFactorMax.class);
}
