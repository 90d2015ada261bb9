/*
 * Defines a fixed Niagara enum of two source locations: entity (0) and station (1), with entity as
 * the default. Callers use the constants directly or resolve them with make by ordinal or by tag
 * name.
 */
package com.tridium.cloudLink.tag.common;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSourceLocationType
 */
@NiagaraType
@NiagaraEnum(
        range = {
                @Range(value = "entity"),
                @Range(value = "station")
        },
        defaultValue = "entity"
)
public final class BSourceLocationType extends BFrozenEnum
{
  // make(int) maps these ordinals back to the constants below.
  public static final int ENTITY = 0;
  public static final int STATION = 1;

  public static final BSourceLocationType entity = new BSourceLocationType(ENTITY);
  public static final BSourceLocationType station = new BSourceLocationType(STATION);

  public static BSourceLocationType make(int ordinal)
  {
    // Looks up through the range reached from entity, which covers both values; make(1), for
    // example, returns station.
    return (BSourceLocationType)entity.getRange().get(ordinal, false);
  }

  public static BSourceLocationType make(String tag)
  {
    // Resolves a tag name, so make("station") returns station.
    return (BSourceLocationType)entity.getRange().get(tag);
  }

  // The constructor is private, so only the two static constants exist.
  private BSourceLocationType(int ordinal)
  {
    super(ordinal);
  }

  public static final BSourceLocationType DEFAULT = entity;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSourceLocationType.class);
  /*-class:BSourceLocationType:end-*/
}
