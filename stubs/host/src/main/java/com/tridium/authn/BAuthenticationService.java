// Stand-in for the host framework (com.tridium.authn): the service that signs callers in through
// the schemes in its authenticationSchemes folder.
package com.tridium.authn;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BFolder;

public class BAuthenticationService
  extends BAbstractService
{
  public static final Property authenticationSchemes = newProperty(0, new BFolder(), null);

  public BFolder getAuthenticationSchemes() { return (BFolder)get(authenticationSchemes); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationService.class);

  public BAuthenticationService() {}

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /**
   * Asks the scheme who the caller is and returns that station user. Throws
   * AuthenticationException when the scheme refuses, or when the user is disabled or signs in
   * through another scheme.
   */
  public BUser authenticate(Object session, Object credentials, Object callbackHandler, BAuthenticationScheme scheme)
  {
    if (scheme == null) throw new AuthenticationException("No authentication scheme");
    BUser user = scheme.authenticate(session, credentials, callbackHandler);
    if (user == null) throw new AuthenticationException("Scheme " + scheme.getName() + " gave no user");
    if (!user.getEnabled()) throw new AuthenticationException("User " + user.getUsername() + " is disabled");
    if (!scheme.getName().equals(user.getAuthenticationSchemeName()))
      throw new AuthenticationException("User " + user.getUsername() + " does not use scheme " + scheme.getName());
    return user;
  }
}
