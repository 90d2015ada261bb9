// Stand-in for the host framework (com.tridium.util): escapers; slot escapes slot names as
// SlotPath does ("nc:cloudId" -> "nc$3acloudId").
package com.tridium.util;

import javax.baja.naming.SlotPath;

public final class EscUtil
{
  private EscUtil() {}

  public static final SlotEscaper slot = new SlotEscaper();

  public static final class SlotEscaper
  {
    private SlotEscaper() {}

    public String escape(String s) { return SlotPath.escape(s); }
    public String unescape(String s) { return SlotPath.unescape(s); }
  }
}
