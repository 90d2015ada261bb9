/*
 * Defines a two-value frozen enum, PubSub with ordinal 0 and ClientServer with ordinal 1, that
 * names a history update mode; the make methods look values up by ordinal or tag.
 */
package com.tridium.cloudLink.history;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = { 
    @Range(value = "PubSub", ordinal = 0),
    @Range(value = "ClientServer", ordinal = 1),
  })
public final class BHistoryUpdateMode extends BFrozenEnum
{
  public static final int PUB_SUB = 0;
  
  public static final int CLIENT_SERVER = 1;

  public static final BHistoryUpdateMode PubSub  = new BHistoryUpdateMode(PUB_SUB);

  public static final BHistoryUpdateMode ClientServer = new BHistoryUpdateMode(CLIENT_SERVER);

  public static BHistoryUpdateMode make(int ordinal)
  {
    return (BHistoryUpdateMode) PubSub.getRange().get(ordinal, false);
  }
  
  public static BHistoryUpdateMode make(String tag)
  {
    return (BHistoryUpdateMode) PubSub.getRange().get(tag);
  }
  
  private BHistoryUpdateMode(int ordinal)
  {
    super(ordinal);
  }
  
  // PubSub is the default, matching ordinal 0.
  public static final BHistoryUpdateMode DEFAULT = PubSub;
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryUpdateMode.class);
  //endregion Type
}
