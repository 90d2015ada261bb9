// Stand-in for the host framework (javax.baja.control): a control point that takes writes on its
// priority inputs in1..in16 and fallback.
package javax.baja.control;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIWritablePoint
  extends BInterface
{
  Type TYPE = Sys.loadType(BIWritablePoint.class);
}
