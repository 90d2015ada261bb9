/*
 * Frozen enum for a command's progress. Its three states, Enqueued, Executing and Done, have
 * ordinals 1, 2 and 3, and Enqueued is the default.
 */
package com.tridium.cloudLink.command;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range(value = "Enqueued", ordinal = 1),
    @Range(value = "Executing", ordinal = 2),
    @Range(value = "Done", ordinal = 3)
  },
  defaultValue = "Enqueued"
)
public final class BCommandStatus extends BFrozenEnum {

  // The int ordinals start at 1, so no state has ordinal 0. They let code switch on getOrdinal()
  // without going through the instances.
  public static final int ENQUEUED  = 1;
  public static final int EXECUTING = 2;
  public static final int DONE      = 3;

  public static final BCommandStatus Enqueued  = new BCommandStatus(ENQUEUED);
  public static final BCommandStatus Executing = new BCommandStatus(EXECUTING);
  public static final BCommandStatus Done      = new BCommandStatus(DONE);

  // Both lookups go through Enqueued's range, which covers the whole enum type. They therefore
  // return one of the three constants declared here.
  public static BCommandStatus make(int ordinal)
  {
    return (BCommandStatus) Enqueued.getRange().get(ordinal, false);
  }

  public static BCommandStatus make(String tag)
  {
    return (BCommandStatus) Enqueued.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BCommandStatus(int ordinal)
  {
    // The constructor is private, so the three constants are the only instances of this enum.
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BCommandStatus DEFAULT = Enqueued;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandStatus.class);
}
