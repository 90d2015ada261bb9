// Stand-in for the host framework (com.tridium.fox.sys.data): chooses which entities a data
// channel query returns.
package com.tridium.fox.sys.data;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

public interface BIPostQueryFilter
  extends BInterface
{
  Type TYPE = Sys.loadType(BIPostQueryFilter.class);

  boolean accept(Entity entity, Context cx);
}
