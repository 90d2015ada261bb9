// Stand-in for the host framework (com.tridium.util): helpers on component trees.
package com.tridium.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public final class CompUtil
{
  private CompUtil() {}

  /** Every value below root (depth first, root not included) that is an instance of cls. */
  @SuppressWarnings("unchecked")
  public static <T> T[] getDescendants(BComplex root, Class<T> cls)
  {
    List<T> out = new ArrayList<>();
    collect(root, cls, out);
    return out.toArray((T[])Array.newInstance(cls, out.size()));
  }

  private static <T> void collect(BComplex parent, Class<T> cls, List<T> out)
  {
    for (Property p : parent.getPropertiesArray())
    {
      BValue v = parent.get(p);
      if (cls.isInstance(v)) out.add(cls.cast(v));
      if (v instanceof BComplex) collect((BComplex)v, cls, out);
    }
  }

  /** Sets the property with this name, or adds it with the flags and facets when there is none. */
  public static Property setOrAdd(BComplex parent, String name, BValue value, int flags, BFacets facets, Context cx)
  {
    Property p = parent.getProperty(name);
    if (p == null) return parent.add(name, value, flags, facets, cx);
    parent.set(p, value, cx);
    return p;
  }
}
