// Stand-in for the host framework (javax.baja.tag): an entity that is a host object.
package javax.baja.tag;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIEntity
  extends Entity, BInterface
{
  Type TYPE = Sys.loadType(BIEntity.class);
}
