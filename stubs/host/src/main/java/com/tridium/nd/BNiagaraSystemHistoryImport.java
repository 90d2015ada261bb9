// Stand-in for the host framework (com.tridium.nd): a remote station's system history, imported.
package com.tridium.nd;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraSystemHistoryImport
  extends BHistoryImport
{
  public BNiagaraSystemHistoryImport() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraSystemHistoryImport.class);
}
