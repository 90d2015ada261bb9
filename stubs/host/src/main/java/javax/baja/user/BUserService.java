// Stand-in for the host framework (javax.baja.user): the service that holds the station's users
// (its BUser children, named by user name).
package javax.baja.user;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserService
  extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserService.class);

  public BUserService() {}

  /** The station's user service; throws ServiceNotFoundException when there is none. */
  public static BUserService getService() { return (BUserService)Sys.getService(TYPE); }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /** The user of a name, or null. */
  public BUser getUser(String username)
  {
    BValue v = get(username);
    return v instanceof BUser ? (BUser)v : null;
  }
}
