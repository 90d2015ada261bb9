/*
 * Frozen enum naming the kind of key store: Unknown (0), Hsm (1) and User (2), with Unknown as the
 * default and fixed readable display names.
 */
package com.tridium.cloudLink.auth;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Key Store type.
 *
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("Unknown"),
    @Range("Hsm"),
    @Range("User")
  }
)
public final class BKeyStoreType extends BFrozenEnum
{
  public static final int UNKNOWN = 0;
  public static final int HSM = 1;
  public static final int USER = 2;
  public static final BKeyStoreType Unknown = new BKeyStoreType(UNKNOWN);
  public static final BKeyStoreType Hsm = new BKeyStoreType(HSM);
  public static final BKeyStoreType User = new BKeyStoreType(USER);

  /**
   * Converts a number to its KeyStoreType equivalent.
   */
  public static BKeyStoreType make(int number)
  {
    // The range is read through the Unknown constant, but it covers all three values, so make(2)
    // yields User.
    return (BKeyStoreType) Unknown.getRange().get(number, false);
  }

  public static BKeyStoreType make(String tag)
  {
    return (BKeyStoreType) Unknown.getRange().get(tag);
  }

  private BKeyStoreType(int ordinal) { super(ordinal); }
  public static final BKeyStoreType DEFAULT = Unknown;

  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BKeyStoreType.class);

  @Override
  public String getDisplayTag(Context cx)
  {
    int ordinal = getOrdinal();
    // The context is ignored, so names are fixed English text: ordinal 1 shows as HSM Key Store,
    // and 0 or any unmatched ordinal shows as Unknown.
    switch (ordinal)
    {
      case HSM:
        return "HSM Key Store";
      case USER:
        return "User Key Store";
      case UNKNOWN:
      default:
        return "Unknown";
    }
  }
}
