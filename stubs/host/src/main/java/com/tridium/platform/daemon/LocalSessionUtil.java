// Stand-in for the host framework (com.tridium.platform.daemon): the local platform daemon, which
// in the stand-in is always there.
package com.tridium.platform.daemon;

public final class LocalSessionUtil
{
  private LocalSessionUtil() {}

  public static boolean localDaemonIsAvailable() { return true; }
}
