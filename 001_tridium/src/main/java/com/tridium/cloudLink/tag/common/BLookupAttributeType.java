/*
 * Defines a fixed Niagara enum with two values: entityObject at ordinal 0 and entitySubProperty at
 * ordinal 1, with entityObject as the default. Callers use the shared constants directly, or
 * resolve them through make by ordinal or by tag name.
 */
package com.tridium.cloudLink.tag.common;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLookupAttributeType
 */
@NiagaraType
@NiagaraEnum(
  range = { 
    @Range(value = "entityObject"),
    @Range(value = "entitySubProperty")
  },
  defaultValue = "entityObject"
)
public final class BLookupAttributeType extends BFrozenEnum
{
  // These ordinals are passed to the private constructor, and make(int) maps them back to the
  // constants below.
  public static final int ENTITY_OBJECT = 0;
  public static final int ENTITY_SUB_PROPERTY = 1;

  public static final BLookupAttributeType entityObject = new BLookupAttributeType(ENTITY_OBJECT);
  public static final BLookupAttributeType entitySubProperty = new BLookupAttributeType(ENTITY_SUB_PROPERTY);

  public static BLookupAttributeType make(int ordinal)
  {
    // The lookup goes through the enum range reached from entityObject, and that range covers both
    // constants; make(1), for example, returns entitySubProperty.
    return (BLookupAttributeType)entityObject.getRange().get(ordinal, false);
  }

  public static BLookupAttributeType make(String tag)
  {
    // Resolves by tag name, so make("entityObject") returns entityObject.
    return (BLookupAttributeType)entityObject.getRange().get(tag);
  }

  // The constructor is private, so the two static instances are the only values of this type.
  private BLookupAttributeType(int ordinal)
  {
    super(ordinal);
  }

  public static final BLookupAttributeType DEFAULT = entityObject;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLookupAttributeType.class);
  /*-class:BLookupAttributeType:end-*/
}
