// Stand-in for the host framework (com.tridium.util): throwables as text.
package com.tridium.util;

public final class ThrowableUtil
{
  private ThrowableUtil() {}

  /** The throwable and its causes, each with at most maxFrames lines of its stack. */
  public static String dumpToString(Throwable t, int maxFrames)
  {
    StringBuilder sb = new StringBuilder();
    for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause())
    {
      if (c != t) sb.append("Caused by: ");
      sb.append(c).append('\n');
      StackTraceElement[] st = c.getStackTrace();
      for (int i = 0; i < Math.min(maxFrames, st.length); i++) sb.append("\tat ").append(st[i]).append('\n');
    }
    return sb.toString();
  }
}
