/*
 * Defines a frozen Niagara enum of two unit systems, metric and imperial, with metric as the
 * default, and converts between an enum value and its text tag in both directions.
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
      @Range (value = "metric", ordinal = BForgeUnitsSystem.METRIC),
      @Range (value = "imperial", ordinal = BForgeUnitsSystem.IMPERIAL)
   },
   defaultValue = "metric"
)
public final class BForgeUnitsSystem
   extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final int METRIC = 1;
  // Ordinals are set explicitly and start at 1, so no value has ordinal 0; the literal cases in
  // toUnit rely on these exact numbers.
  public static final int IMPERIAL = 2;
  
////////////////////////////////////////////////////////////////
// Ranges
////////////////////////////////////////////////////////////////
  
  public static final BForgeUnitsSystem metric = new BForgeUnitsSystem(METRIC);
  public static final BForgeUnitsSystem imperial = new BForgeUnitsSystem(IMPERIAL);
  public static BForgeUnitsSystem make(int ordinal)
  {
    // Both make overloads look the value up in the type's shared range, reached through the metric
    // instance.
    return (BForgeUnitsSystem)metric.getRange().get(ordinal, false);
  }
  public static BForgeUnitsSystem make(String tag)
  {
    return (BForgeUnitsSystem)metric.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  private BForgeUnitsSystem(int ordinal) { super(ordinal); }
  
/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/

   public static final BForgeUnitsSystem DEFAULT = metric;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(com.tridium.cloudLink.forge.model.BForgeUnitsSystem.class);

////////////////////////////////////////////////////////////////
// Conversion
////////////////////////////////////////////////////////////////

   public static String toUnit(BForgeUnitsSystem unitsSystem)
   {
      // Ordinals 1 and 2 return the value's own display tag with no context; any other ordinal
      // falls back to metric's tag. A null argument throws NullPointerException.
      switch(unitsSystem.getOrdinal())
      {
         case 1:
         case 2:
            return unitsSystem.getDisplayTag(null);
         default:
            return metric.getDisplayTag(null);
      }
   }

   public static BForgeUnitsSystem fromUnit(String unit)
   {
      // Lower-casing lets text in any case, such as "Imperial", resolve to the "imperial" tag; a
      // null unit throws NullPointerException.
      return make(unit.toLowerCase());
   }
}
