// Stand-in for the host framework (javax.baja.naming): a path of slot names, and the escaping of
// names ('$' followed by two hex digits for each character not allowed in a slot name).
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

public class SlotPath
  extends OrdQuery
{
  public SlotPath(String body)
  {
    this("slot", split(body));
  }

  public SlotPath(String scheme, String[] names)
  {
    super(scheme, "/" + String.join("/", names));
    this.names = names;
  }

  private static String[] split(String body)
  {
    List<String> out = new ArrayList<>();
    for (String n : body.split("/")) if (!n.isEmpty()) out.add(n);
    return out.toArray(new String[0]);
  }

  public String[] getNames() { return names.clone(); }
  public int depth() { return names.length; }
  public String toDisplayString() { return unescape(getBody()); }

  public static boolean isValidName(String s)
  {
    return s != null && !s.isEmpty() && escape(s).equals(s);
  }

  public static String escape(String s)
  {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      boolean ok = Character.isLetterOrDigit(c) && c < 128 || c == '_';
      if (i == 0 && Character.isDigit(c)) ok = false;
      if (ok) sb.append(c);
      else if (c < 256) sb.append('$').append(String.format("%02x", (int)c));
      else sb.append("$u").append(String.format("%04x", (int)c));
    }
    return sb.toString();
  }

  public static String unescape(String s)
  {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '$' && i + 5 < s.length() && s.charAt(i + 1) == 'u')
      {
        sb.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
        i += 5;
      }
      else if (c == '$' && i + 2 < s.length())
      {
        sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else sb.append(c);
    }
    return sb.toString();
  }

  private final String[] names;
}
