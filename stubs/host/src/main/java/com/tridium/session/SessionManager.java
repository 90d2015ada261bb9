// Stand-in for the host framework (com.tridium.session): the station's open sessions. Sessions
// are held weakly, so one that is dropped leaves the list by itself.
package com.tridium.session;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class SessionManager
{
  private SessionManager() {}

  public static void addSession(Object session)
  {
    SESSIONS.add(session);
  }

  public static Set<Object> getSessions()
  {
    synchronized (SESSIONS) { return Set.copyOf(SESSIONS); }
  }

  private static final Set<Object> SESSIONS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));
}
