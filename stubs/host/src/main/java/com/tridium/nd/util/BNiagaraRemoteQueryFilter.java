// Stand-in for the host framework (com.tridium.nd.util): checks remote queries and filters their
// results: only entity (neql) queries pass, and the entities returned can be limited to those the
// context may read and to components not in hidden slots.
package com.tridium.nd.util;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

import com.tridium.fox.sys.data.BIPostQueryFilter;
import com.tridium.fox.sys.data.BIPreQueryValidator;

public final class BNiagaraRemoteQueryFilter
  extends BSimple
  implements BIPreQueryValidator, BIPostQueryFilter
{
  public static final BNiagaraRemoteQueryFilter DEFAULT = new BNiagaraRemoteQueryFilter(true, false);

  /**
   * @param readableOnly keep only entities the context may read
   * @param includeHidden keep components that sit in hidden slots
   */
  public static BNiagaraRemoteQueryFilter make(boolean readableOnly, boolean includeHidden)
  {
    return new BNiagaraRemoteQueryFilter(readableOnly, includeHidden);
  }

  private BNiagaraRemoteQueryFilter(boolean readableOnly, boolean includeHidden)
  {
    this.readableOnly = readableOnly;
    this.includeHidden = includeHidden;
  }

  @Override
  public void validate(BOrd query, Context cx)
  {
    for (OrdQuery q : query.parse())
    {
      if (q.getScheme().equals("neql")) return;
    }
    throw new IllegalArgumentException("Not an entity query: " + query);
  }

  @Override
  public boolean accept(Entity entity, Context cx)
  {
    if (!(entity instanceof BComponent)) return true;
    BComponent c = (BComponent)entity;
    if (!includeHidden && c.getParent() != null && (c.getParent().getFlags(c.getPropertyInParent()) & Flags.HIDDEN) != 0) return false;
    return !readableOnly || c.getPermissions(cx).hasOperatorRead();
  }

  @Override
  public String encodeToString() { return readableOnly + "," + includeHidden; }

  @Override
  public BObject decodeFromString(String s)
  {
    String[] p = s.split(",");
    return make(Boolean.parseBoolean(p[0].trim()), Boolean.parseBoolean(p[1].trim()));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraRemoteQueryFilter.class);

  private final boolean readableOnly;
  private final boolean includeHidden;
}
