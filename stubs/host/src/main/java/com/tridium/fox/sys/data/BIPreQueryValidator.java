// Stand-in for the host framework (com.tridium.fox.sys.data): checks a query before the data
// channel runs it; it throws to refuse it.
package com.tridium.fox.sys.data;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIPreQueryValidator
  extends BInterface
{
  Type TYPE = Sys.loadType(BIPreQueryValidator.class);

  void validate(BOrd query, Context cx);
}
