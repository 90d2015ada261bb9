// Stand-in for the host framework (javax.baja.authn): a way of signing users in, held in the
// authentication service's authenticationSchemes folder (the slot name is the scheme's name).
// A scheme decides who the caller is: subclasses override authenticate.
package javax.baja.authn;

import javax.baja.agent.AgentInfo;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

public abstract class BAuthenticationScheme
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationScheme.class);

  /**
   * Authenticates the caller of a session from its credentials and callback handler (either may
   * be null); returns the station user or throws AuthenticationException. The base scheme
   * authenticates nobody.
   */
  public BUser authenticate(Object session, Object credentials, Object callbackHandler)
  {
    throw new AuthenticationException("Scheme " + getName() + " cannot authenticate");
  }

  /** A new instance of the first agent on this scheme's type that is an instance of cls, or null. */
  public Object getAgentOn(Class<?> cls)
  {
    for (AgentInfo a : getAgents().list())
    {
      if (cls.isAssignableFrom(a.getAgentType().getType().getTypeClass())) return a.getInstance();
    }
    return null;
  }
}
