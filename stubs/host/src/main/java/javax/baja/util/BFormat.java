// Stand-in for the host framework (javax.baja.util): a text with %script% parts filled in from a
// target object: "%parent.displayName%" (a path of slot names, parent, name, displayName, type),
// "%lexicon(module:key)%" (a lexicon text); "%%" is a '%'.
package javax.baja.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFormat
  extends BSimple
{
  public static final BFormat DEFAULT = new BFormat("");

  public static BFormat make(String pattern)
  {
    return pattern == null || pattern.isEmpty() ? DEFAULT : new BFormat(pattern);
  }

  private BFormat(String pattern) { this.pattern = pattern; }

  public String getFormat() { return pattern; }

  public String format(Object target) { return format(target, null); }

  public String format(Object target, Context cx)
  {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < pattern.length())
    {
      int start = pattern.indexOf('%', i);
      int end = start < 0 ? -1 : pattern.indexOf('%', start + 1);
      if (end < 0)
      {
        sb.append(pattern, i, pattern.length());
        break;
      }
      sb.append(pattern, i, start);
      String script = pattern.substring(start + 1, end);
      sb.append(script.isEmpty() ? "%" : eval(script, target, cx));
      i = end + 1;
    }
    return sb.toString();
  }

  private static String eval(String script, Object target, Context cx)
  {
    if (script.startsWith("lexicon(") && script.endsWith(")"))
    {
      String arg = script.substring(8, script.length() - 1);
      int colon = arg.indexOf(':');
      return colon < 0 ? arg : Lexicon.make(arg.substring(0, colon)).getText(arg.substring(colon + 1));
    }
    Object cur = target;
    for (String name : script.split("\\."))
    {
      if (cur == null) break;
      if (name.equals("parent")) cur = cur instanceof BComplex ? ((BComplex)cur).getParent() : null;
      else if (name.equals("displayName")) cur = cur instanceof BComplex ? ((BComplex)cur).getDisplayName(cx) : cur.toString();
      else if (name.equals("name")) cur = cur instanceof BComplex ? ((BComplex)cur).getName() : null;
      else if (name.equals("type")) cur = cur instanceof BObject ? ((BObject)cur).getType() : null;
      else if (cur instanceof BComplex) cur = ((BComplex)cur).get(name);
      else if (cur instanceof BFacets) cur = ((BFacets)cur).get(name);
      else cur = null;
    }
    if (cur instanceof BObject) return ((BObject)cur).toString(cx);
    return String.valueOf(cur);
  }

  @Override
  public String encodeToString() { return pattern; }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public boolean equals(Object o) { return o instanceof BFormat && ((BFormat)o).pattern.equals(pattern); }

  @Override
  public int hashCode() { return pattern.hashCode(); }

  @Override
  public String toString() { return pattern; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFormat.class);

  private final String pattern;
}
