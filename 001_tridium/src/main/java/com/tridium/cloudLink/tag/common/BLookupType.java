/*
 * Defines a fixed Niagara enum of three lookup modes: equalityCheck (0), typeCheck (1) and
 * stringValueStartWith (2). The default is stringValueStartWith, not the first ordinal. Callers
 * use the constants directly or resolve them through make by ordinal or by tag.
 */
package com.tridium.cloudLink.tag.common;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLookupType
 */
@NiagaraType
@NiagaraEnum(
        range = {
                @Range(value = "equalityCheck"),
                @Range(value = "typeCheck"),
                @Range(value = "stringValueStartWith")
        },
        defaultValue = "stringValueStartWith"
)
public final class BLookupType extends BFrozenEnum
{
  // These ordinals feed the private constructor, and make(int) turns them back into the constants
  // below.
  public static final int EQUALITY_CHECK = 0;
  public static final int TYPE_CHECK = 1;
  public static final int STRING_VALUE_START_WITH = 2;

  public static final BLookupType equalityCheck = new BLookupType(EQUALITY_CHECK);
  public static final BLookupType typeCheck = new BLookupType(TYPE_CHECK);
  public static final BLookupType stringValueStartWith = new BLookupType(STRING_VALUE_START_WITH);

  public static BLookupType make(int ordinal)
  {
    // Goes through the range reached from equalityCheck, which covers all three values; make(2),
    // for example, returns stringValueStartWith.
    return (BLookupType)equalityCheck.getRange().get(ordinal, false);
  }

  public static BLookupType make(String tag)
  {
    // Resolves a tag name such as "typeCheck" to its constant.
    return (BLookupType)equalityCheck.getRange().get(tag);
  }

  private BLookupType(int ordinal)
  {
    super(ordinal);
  }

  // The default is ordinal 2, matching the annotation's defaultValue rather than ordinal 0.
  public static final BLookupType DEFAULT = stringValueStartWith;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLookupType.class);
  /*-class:BLookupType:end-*/
}
