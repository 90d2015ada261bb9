// Stand-in for the host framework (com.tridium.util): walks every value below a component, depth
// first (the root not included); with a type, only the values of that type.
package com.tridium.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class ComponentTreeCursor
  implements AutoCloseable
{
  public ComponentTreeCursor(BComponent root, Context cx) { this(root, null, cx); }

  public ComponentTreeCursor(BComponent root, Type type, Context cx)
  {
    this.type = type;
    this.cx = cx;
    stack.push(children(root));
  }

  public boolean next()
  {
    while (!stack.isEmpty())
    {
      Iterator<BValue> it = stack.peek();
      if (!it.hasNext())
      {
        stack.pop();
        continue;
      }
      BValue v = it.next();
      if (v instanceof BComplex) stack.push(children((BComplex)v));
      if (type == null || v.getType().is(type))
      {
        cur = v;
        return true;
      }
    }
    cur = null;
    return false;
  }

  /** Moves to the next value that is an instance of cls. */
  public boolean next(Class<?> cls)
  {
    while (next()) if (cls.isInstance(cur)) return true;
    return false;
  }

  public BValue get() { return cur; }

  public Context getContext() { return cx; }

  @Override
  public void close()
  {
    stack.clear();
    cur = null;
  }

  private static Iterator<BValue> children(BComplex c)
  {
    List<BValue> out = new ArrayList<>();
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      if (v != null) out.add(v);
    }
    return out.iterator();
  }

  private final Type type;
  private final Context cx;
  private final Deque<Iterator<BValue>> stack = new ArrayDeque<>();
  private BValue cur;
}
