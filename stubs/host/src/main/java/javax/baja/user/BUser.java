// Stand-in for the host framework (javax.baja.user): a station user. Its permissions apply to
// every component; a super user has them all. It signs in through the authentication scheme
// named by authenticationSchemeName (a scheme of the authentication service).
package javax.baja.user;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.authn.BAuthenticationService;

public class BUser
  extends BComponent
{
  public static final Property fullName = newProperty(0, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property permissions = newProperty(0, BPermissions.none, null);
  public static final Property superUser = newProperty(Flags.READONLY, false, null);
  public static final Property roles = newProperty(0, "", null);
  public static final Property authenticationSchemeName = newProperty(0, "", null);
  public static final Property authenticator = newProperty(0, new BPasswordAuthenticator(), null);

  public String getFullName() { return getString(fullName); }
  public void setFullName(String v) { setString(fullName, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public BPermissions getPermissions() { return (BPermissions)get(permissions); }
  public void setPermissions(BPermissions v) { set(permissions, v, null); }
  public boolean isSuperUser() { return getBoolean(superUser); }
  public void setSuperUser(boolean v) { setBoolean(superUser, v, null); }
  public String getRoles() { return getString(roles); }
  public String getAuthenticationSchemeName() { return getString(authenticationSchemeName); }
  public void setAuthenticationSchemeName(String v) { setString(authenticationSchemeName, v, null); }
  public BPasswordAuthenticator getAuthenticator() { return (BPasswordAuthenticator)get(authenticator); }
  public void setAuthenticator(BPasswordAuthenticator v) { set(authenticator, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUser.class);

  public BUser() {}

  public String getUsername() { return getName(); }

  public void addRole(String role, Context cx)
  {
    String r = getRoles();
    setString(roles, r.isEmpty() ? role : r + "," + role, cx);
  }

  /** The scheme of the authentication service named by authenticationSchemeName, or null. */
  public BAuthenticationScheme getAuthenticationScheme()
  {
    BComponent service = Sys.findService(BAuthenticationService.TYPE).orElse(null);
    if (!(service instanceof BAuthenticationService)) return null;
    BValue scheme = ((BAuthenticationService)service).getAuthenticationSchemes().get(getAuthenticationSchemeName());
    return scheme instanceof BAuthenticationScheme ? (BAuthenticationScheme)scheme : null;
  }

  /**
   * This stub ignores the target: a super user gets all permissions and any other user gets the
   * same stored permissions on every object. In the host framework, a user's permissions depend on
   * the target, through the categories the target belongs to.
   */
  public BPermissions getPermissionsFor(BObject target)
  {
    return isSuperUser() ? BPermissions.all : getPermissions();
  }

  /** Throws when the user lacks a permission on a target. */
  public void check(BObject target, BPermissions required)
  {
    if (!getPermissionsFor(target).has(required))
      throw new PermissionException(getUsername() + " lacks " + required + " on " + target);
  }
}
