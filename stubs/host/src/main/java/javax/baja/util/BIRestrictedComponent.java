// Stand-in for the host framework (javax.baja.util): a component that may only be added where
// it checks it may.
package javax.baja.util;

import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIRestrictedComponent
  extends BInterface
{
  Type TYPE = Sys.loadType(BIRestrictedComponent.class);

  /** Refuses a parent that is not the service container, or a user who is not a super user. */
  default void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    checkParentIsServiceContainer(parent, (BComponent)this);
    checkContextForSuperUser((BComponent)this, cx);
  }

  static void checkParentIsServiceContainer(BComponent parent, BComponent child)
  {
    if (!(parent instanceof BServiceContainer))
      throw new IllegalParentException("baja", "IllegalParent", new Object[] { child.getType(), parent.getType() });
  }

  static void checkContextForSuperUser(BComponent c, Context cx)
  {
    if (cx != null && cx.getUser() != null && !cx.getUser().isSuperUser())
      throw new PermissionException("Super user required to add " + c.getType());
  }
}
