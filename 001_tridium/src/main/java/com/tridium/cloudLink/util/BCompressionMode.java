package com.tridium.cloudLink.util;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration representing compression modes
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("none"),
    @Range("gzip")
  }
)
public final class BCompressionMode
        extends BFrozenEnum {

  /**
   * Ordinal for none
   */
  public static final int NONE = 0;

  /**
   * Ordinal for gzip
   */
  public static final int GZIP = 1;

  //<editor-fold desc="Range Methods">

  /**
   * Get the instance for an ordinal
   *
   * @return the instance for the ordinal
   */
  public static BCompressionMode make(int ordinal) {
    // The range is shared by all instances, so none's range serves any ordinal. The ordinals 0 and
    // 1 must follow the @Range order.
    return (BCompressionMode) none.getRange().get(ordinal, false);
  }

  /**
   * Get the instance for its tag
   *
   * @return the instance for its tag
   */
  public static BCompressionMode make(String tag) {
    // Tags are the range names "none" and "gzip".
    return (BCompressionMode) none.getRange().get(tag);
  }

  private BCompressionMode(int ordinal) {
    super(ordinal);
  }

  /**
   * Tag for none.
   */
  public static final BCompressionMode none = new BCompressionMode(NONE);

  /**
   * Tag for gzip.
   */
  public static final BCompressionMode gzip = new BCompressionMode(GZIP);
  //</editor-fold>

  /**
   * Default value is 0 (none).
   */
  public static final BCompressionMode DEFAULT = none;

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BCompressionMode.class);

}
