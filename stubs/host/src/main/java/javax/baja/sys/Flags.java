// Stand-in for the host framework (javax.baja.sys): slot flag bits.
package javax.baja.sys;

public final class Flags
{
  private Flags() {}

  public static final int READONLY = 0x1;
  public static final int TRANSIENT = 0x2;
  public static final int HIDDEN = 0x4;
  public static final int SUMMARY = 0x8;
  public static final int ASYNC = 0x10;
  public static final int NO_RUN = 0x20;
  public static final int DEFAULT_ON_CLONE = 0x40;
  public static final int CONFIRM_REQUIRED = 0x80;
  public static final int OPERATOR = 0x100;
  public static final int EXECUTE_ON_CLIENT = 0x200;
  public static final int METADATA = 0x4000;

  // the letter of each bit, '-' for bits without one
  private static final String CHARS = "rthsandcox----m";

  public static boolean isReadonly(BComplex c, Slot s) { return (c.getFlags(s) & READONLY) != 0; }
  public static boolean isHidden(BComplex c, Slot s) { return (c.getFlags(s) & HIDDEN) != 0; }
  public static boolean isTransient(BComplex c, Slot s) { return (c.getFlags(s) & TRANSIENT) != 0; }
  public static boolean isOperator(BComplex c, Slot s) { return (c.getFlags(s) & OPERATOR) != 0; }

  public static String encodeToString(int flags)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < CHARS.length(); i++)
      if ((flags & (1 << i)) != 0 && CHARS.charAt(i) != '-') sb.append(CHARS.charAt(i));
    return sb.toString();
  }

  public static int decodeFromString(String s)
  {
    int flags = 0;
    for (char ch : s.toCharArray())
    {
      int i = CHARS.indexOf(ch);
      if (i < 0 || ch == '-') throw new IllegalArgumentException("Invalid flag '" + ch + "' in " + s);
      flags |= 1 << i;
    }
    return flags;
  }
}
