// The start: the host's tools, as typed commands on a running station.
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;

/**
 * Reads commands from standard input, one a line:
 * <pre>
 *   show   ORD                      slots and values of a component (or a value; the rows of a table)
 *   set    ORD SLOT VALUE           sets a property from its string encoding
 *   invoke ORD ACTION [ARGUMENT]    invokes an action, the argument in its string encoding
 *   add    ORD NAME TYPESPEC        adds a new component of a type, e.g. cloudLink:PointsChannel
 *   remove ORD                      removes a component from its parent
 *   quit
 * </pre>
 * ORD is an ord such as station:|slot:/Services/JobService (a leading "/" means station:|slot:/).
 */
public final class Console
{
  public Console(PrintStream out) { this.out = out; }

  public void run() throws IOException
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    out.print("> ");
    out.flush();
    for (String line; (line = in.readLine()) != null; )
    {
      if (!execute(line.trim())) return;
      out.print("> ");
      out.flush();
    }
  }

  /** Runs one command; false on quit. */
  public boolean execute(String line)
  {
    if (line.isEmpty()) return true;
    String[] w = line.split("\\s+", 4);
    try
    {
      switch (w[0])
      {
        case "quit":
        case "exit":
          return false;
        case "show":
          show(resolve(w[1]));
          break;
        case "set":
        {
          BComplex c = (BComplex)resolve(w[1]);
          Property p = c.getProperty(w[2]);
          if (p == null) throw new IllegalArgumentException("no property " + w[2]);
          c.set(p, decode(c.get(p), w.length > 3 ? w[3] : ""));
          out.println(w[2] + " = " + text(c.get(p)));
          break;
        }
        case "invoke":
        {
          BObject o = resolve(w[1]);
          if (!(o instanceof BComponent))
          {
            out.println(rpc(o, w[2], w.length > 3 ? w[3] : null));
            break;
          }
          BComponent c = (BComponent)o;
          Action a = c.getAction(w[2]);
          if (a == null) throw new IllegalArgumentException("no action " + w[2]);
          BValue arg = w.length > 3 ? decode(c.getActionParameterDefault(a), w[3]) : null;
          BValue r = c.invoke(a, arg, null);
          out.println(r == null ? "ok" : text(r));
          break;
        }
        case "add":
        {
          BComponent parent = (BComponent)resolve(w[1]);
          BValue v = (BValue)Sys.getType(w[3]).getInstance();
          Property p = parent.add(w[2], v);
          out.println("added " + p.getName());
          break;
        }
        case "remove":
        {
          BComplex c = (BComplex)resolve(w[1]);
          String name = c.getName();
          c.getParent().remove(c);
          out.println("removed " + name);
          break;
        }
        default:
          out.println("commands: show ORD | set ORD SLOT VALUE | invoke ORD ACTION [ARG] | add ORD NAME TYPE | remove ORD | quit");
      }
    }
    catch (Exception e)
    {
      out.println("error: " + e);
    }
    return true;
  }

  private static BObject resolve(String ord)
  {
    if (ord.startsWith("/")) ord = "station:|slot:" + ord;
    return BOrd.make(ord).get();
  }

  /** A simple from its encoding; a struct with a "value" (a status value) takes the text as its value, status ok. */
  private static BValue decode(BValue current, String text) throws IOException
  {
    if (current instanceof BSimple) return (BValue)((BSimple)current).decodeFromString(text);
    if (current instanceof BComplex && !(current instanceof BComponent))
    {
      BComplex c = (BComplex)current.newCopy();
      Property value = c.getProperty("value");
      Property status = c.getProperty("status");
      if (value != null && c.get(value) instanceof BSimple)
      {
        if (status != null) c.set(status, BStatus.make(text.equals("null") ? BStatus.NULL : 0));
        if (!text.equals("null")) c.set(value, decode(c.get(value), text));
        return c;
      }
    }
    throw new IllegalArgumentException("cannot decode a " + (current == null ? "value" : current.getType()) + " from text");
  }

  /** A remote call of an object that is not a component (e.g. a file): its @NiagaraRpc method, given the argument (if any) and a context. */
  private static Object rpc(BObject o, String name, String arg) throws Exception
  {
    for (Method m : o.getClass().getMethods())
    {
      if (!m.getName().equals(name) || !m.isAnnotationPresent(NiagaraRpc.class)) continue;
      try { return arg == null ? m.invoke(o, (Context)null) : m.invoke(o, arg, null); }
      catch (InvocationTargetException e) { throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e; }
    }
    throw new IllegalArgumentException("no action " + name);
  }

  private void show(BObject o)
  {
    if (o instanceof BITable)
    {
      try (TableCursor<?> rows = ((BITable<?>)o).cursor())
      {
        while (rows.next()) out.println("  " + row(rows.get()));
      }
      return;
    }
    if (!(o instanceof BComplex))
    {
      out.println(o.getType() + " " + text(o));
      if (o.getAgents().size() > 0) out.println("  agents: " + Arrays.toString(o.getAgents().list()));
      return;
    }
    BComplex c = (BComplex)o;
    out.println(c.getType() + (c instanceof BComponent ? " " + ((BComponent)c).getSlotPath() : ""));
    for (Slot s : c.getSlotsArray())
    {
      String flags = Flags.encodeToString(c.getFlags(s));
      if (s instanceof Property)
      {
        BValue v = c.get((Property)s);
        out.println("  " + s.getName() + " [" + (v == null ? "null" : v.getType()) + (flags.isEmpty() ? "" : " " + flags) + "] = " + text(v));
      }
      else
      {
        out.println("  " + s.getName() + " (" + (s instanceof Action ? "action" : s instanceof Topic ? "topic" : "slot") + (flags.isEmpty() ? "" : " " + flags) + ")");
      }
    }
  }

  /** A table row: a struct's properties (a history record's time, value and status), else its text. */
  private static String row(Object row)
  {
    if (!(row instanceof BComplex)) return String.valueOf(row);
    BComplex c = (BComplex)row;
    StringBuilder sb = new StringBuilder();
    for (Property p : c.getPropertiesArray()) sb.append(sb.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(text(c.get(p)));
    return sb.toString();
  }

  private static String text(BObject v)
  {
    if (v == null) return "null";
    if (v instanceof BComponent) return "{" + v.getType() + "}";
    if (v instanceof BComplex) return v.toString(null);
    return v.toString();
  }

  private final PrintStream out;
}
