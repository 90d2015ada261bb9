// Stand-in for the host framework (javax.baja.query): the "neql:" ord scheme. The body is a tag
// expression (tag ids, "=" and "!=" with a value, and, or, not, parentheses); the result holds
// every component below the base whose tags, direct and implied, satisfy it. "{name}" in a value
// is replaced by the facet of that name of the ord's context.
package javax.baja.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdScheme;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;

/**
 * This stub only understands tag existence, "=" and "!=" with and, or, not and parentheses, unlike
 * the framework's neql, which also has ordered comparisons such as ">" and "<=" and a select
 * clause; neither is parsed here.
 */
public class NeqlScheme
  implements OrdScheme
{
  public NeqlScheme() {}

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    Context cx = base == null ? null : base.getContext();
    Expr expr = new Parser(query.getBody(), cx).parse();
    BObject b = base == null ? null : base.get();
    BComponent root = b instanceof BComponent ? (BComponent)b : Sys.getStation();
    List<BIEntity> found = new ArrayList<>();
    if (root != null)
    {
      for (BComponent c : root.descendants(BComponent.class))
      {
        if (expr.test(tagValues(c))) found.add(c);
      }
    }
    return new OrdTarget(new BQueryResult(found, cx), cx);
  }

  /** The entity's tags (direct and implied) as text values by qname. */
  private static Map<String, String> tagValues(BComponent c)
  {
    Map<String, String> out = new HashMap<>();
    Collection<Tag> tags = c.tags().getAll();
    for (Tag t : tags) out.put(t.getId().getQName(), text(t.getValue()));
    return out;
  }

  static String text(Object v)
  {
    if (v == null) return null;
    try
    {
      if (v instanceof BIDataValue) return ((BIDataValue)v).encodeToString();
      if (v instanceof BSimple) return ((BSimple)v).encodeToString();
    }
    catch (Exception e)
    {
      // falls back to toString
    }
    return v.toString();
  }

  // region Expressions

  interface Expr
  {
    boolean test(Map<String, String> tags);
  }

  /** Recursive descent: or := and ("or" and)*; and := not ("and" not)*; not := "not" not | primary. */
  static final class Parser
  {
    Parser(String text, Context cx)
    {
      this.text = text;
      this.cx = cx;
      tokenize();
    }

    Expr parse()
    {
      if (tokens.isEmpty()) throw new SyntaxException("Empty neql query");
      Expr e = parseOr();
      if (pos < tokens.size()) throw new SyntaxException("Unexpected '" + tokens.get(pos) + "' in neql: " + text);
      return e;
    }

    private Expr parseOr()
    {
      Expr left = parseAnd();
      while (isWord("or"))
      {
        pos++;
        Expr l = left, r = parseAnd();
        left = t -> l.test(t) || r.test(t);
      }
      return left;
    }

    private Expr parseAnd()
    {
      Expr left = parseNot();
      while (isWord("and"))
      {
        pos++;
        Expr l = left, r = parseNot();
        left = t -> l.test(t) && r.test(t);
      }
      return left;
    }

    private Expr parseNot()
    {
      if (isWord("not"))
      {
        pos++;
        Expr e = parseNot();
        return t -> !e.test(t);
      }
      return parsePrimary();
    }

    private Expr parsePrimary()
    {
      String tok = take();
      if (tok.equals("("))
      {
        Expr e = parseOr();
        if (!")".equals(take())) throw new SyntaxException("Missing ')' in neql: " + text);
        return e;
      }
      if (!isTagId(tok)) throw new SyntaxException("Expected a tag id, found '" + tok + "' in neql: " + text);
      String qname = Id.newId(tok).getQName();
      if (pos < tokens.size() && (tokens.get(pos).equals("=") || tokens.get(pos).equals("!=")))
      {
        boolean equal = take().equals("=");
        String value = value(take());
        return t -> t.containsKey(qname) && sameValue(t.get(qname), value) == equal;
      }
      return t -> t.containsKey(qname);
    }

    /** The literal's text: quotes removed, "{name}" read from the context's facets. */
    private String value(String tok)
    {
      if (tok.startsWith("\"") || tok.startsWith("'")) return tok.substring(1, tok.length() - 1);
      if (tok.startsWith("{") && tok.endsWith("}"))
      {
        String name = tok.substring(1, tok.length() - 1);
        Object v = cx == null ? null : cx.getFacet(name);
        return v == null ? null : text(v);
      }
      return tok;
    }

    private static boolean sameValue(String tag, String value)
    {
      if (tag == null || value == null) return false;
      if (tag.equals(value)) return true;
      try
      {
        return Double.parseDouble(tag) == Double.parseDouble(value);
      }
      catch (NumberFormatException e)
      {
        return false;
      }
    }

    private boolean isWord(String w) { return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(w); }

    private static boolean isTagId(String tok)
    {
      return !tok.isEmpty() && (Character.isLetter(tok.charAt(0)) || tok.charAt(0) == '_')
        && !tok.equalsIgnoreCase("and") && !tok.equalsIgnoreCase("or") && !tok.equalsIgnoreCase("not");
    }

    private String take()
    {
      if (pos >= tokens.size()) throw new SyntaxException("Unexpected end of neql: " + text);
      return tokens.get(pos++);
    }

    private void tokenize()
    {
      int i = 0;
      int n = text.length();
      while (i < n)
      {
        char c = text.charAt(i);
        if (Character.isWhitespace(c)) { i++; continue; }
        int start = i;
        if (c == '(' || c == ')' || c == '=') i++;
        else if (c == '!' && i + 1 < n && text.charAt(i + 1) == '=') i += 2;
        else if (c == '"' || c == '\'')
        {
          int end = text.indexOf(c, i + 1);
          if (end < 0) throw new SyntaxException("Unclosed string in neql: " + text);
          i = end + 1;
        }
        else if (c == '{')
        {
          int end = text.indexOf('}', i);
          if (end < 0) throw new SyntaxException("Unclosed '{' in neql: " + text);
          i = end + 1;
        }
        else
        {
          while (i < n && !Character.isWhitespace(text.charAt(i)) && "()=!\"'{".indexOf(text.charAt(i)) < 0) i++;
        }
        tokens.add(text.substring(start, i));
      }
    }

    private final String text;
    private final Context cx;
    private final List<String> tokens = new ArrayList<>();
    private int pos;
  }

  // endregion
}
