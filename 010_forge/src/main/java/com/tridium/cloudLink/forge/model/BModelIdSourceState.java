/*
 * Defines a frozen Niagara enum naming where a model id comes from, driverId or cloudId, with
 * cloudId as both the annotation's default and DEFAULT.
 */
package com.tridium.cloudLink.forge.model;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum (
   range = {
      @Range ("driverId"),
      @Range ("cloudId")
   },
   defaultValue = "cloudId"
)
public final class BModelIdSourceState
   extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int DRIVER_ID = 0;
  // No explicit ordinals are given, so they follow the annotation's range order from 0: driverId
  // is 0 and cloudId is 1.
  public static final int CLOUD_ID = 1;
  
////////////////////////////////////////////////////////////////
// Ranges
////////////////////////////////////////////////////////////////
  
  public static final BModelIdSourceState driverId = new BModelIdSourceState(DRIVER_ID);
  public static final BModelIdSourceState cloudId = new BModelIdSourceState(CLOUD_ID);
  public static BModelIdSourceState make(int ordinal)
  {
    // Both make overloads look the value up in the type's shared range, reached through the
    // driverId instance.
    return (BModelIdSourceState)driverId.getRange().get(ordinal, false);
  }
  public static BModelIdSourceState make(String tag)
  {
    return (BModelIdSourceState)driverId.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  private BModelIdSourceState(int ordinal) { super(ordinal); }
  
/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/
   public static final BModelIdSourceState DEFAULT = cloudId;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

   @Override
   public Type getType() { return TYPE; }
   // Registers the class with the Niagara type system once, when the class loads; getType returns
   // this for every instance.
   public static final Type TYPE = Sys.loadType(com.tridium.cloudLink.forge.model.BModelIdSourceState.class);
}
