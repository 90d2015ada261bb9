package com.tridium.cloudLink.security;

import javax.baja.user.BUser;

/**
 * The session of one cloud command while its caller is authenticated. The command container
 * registers it with the session manager before authentication and invalidates it when the request
 * has been handled; an invalidated session authenticates nobody.
 */
public class CloudSession
{
  public CloudSession()
  {
  }

  /**
   * Ends the session: the user it was authenticated as is dropped and the cloud authentication
   * scheme refuses it from now on.
   */
  public synchronized void invalidate()
  {
    valid = false;
    user = null;
  }

  public synchronized boolean isValid()
  {
    return valid;
  }

  /**
   * The station user the session was authenticated as, or null before authentication and after
   * invalidate.
   */
  public synchronized BUser getUser()
  {
    return user;
  }

  synchronized void setUser(BUser user)
  {
    if (valid)
    {
      this.user = user;
    }
  }

  private boolean valid = true;
  private BUser user;
}
