// Stand-in for the host framework (com.tridium.nre.platform): the platform the station runs on.
// Its system password is plain: the system property "station.systemPassword", else "standin".
package com.tridium.nre.platform;

import com.tridium.nre.security.SecretChars;

public final class PlatformUtil
{
  private PlatformUtil() {}

  public static PlatformProvider getPlatformProvider() { return PROVIDER; }

  public static class PlatformProvider
  {
    /** A new copy of the system password; the caller closes it. */
    public SecretChars getSystemPassword()
    {
      return new SecretChars(System.getProperty("station.systemPassword", "standin").toCharArray(), false);
    }
  }

  private static final PlatformProvider PROVIDER = new PlatformProvider();
}
