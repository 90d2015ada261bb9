/*
 * Frozen enum with two registration states: unregistered (ordinal 0, the default) and registered
 * (ordinal 1), convertible from an ordinal or a tag through the range of its constants.
 */
package com.tridium.cloudLink.auth;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = { @Range("unregistered"), @Range("registered") },
  defaultValue = "unregistered"
)
public final class BFedIdRegistrationState extends BFrozenEnum
{
  public static final int UNREGISTERED = 0;
  public static final int REGISTERED = 1;
  public static final BFedIdRegistrationState unregistered = new BFedIdRegistrationState(UNREGISTERED);
  public static final BFedIdRegistrationState registered = new BFedIdRegistrationState(REGISTERED);

  /** 
   * Useful for indexing the ordinal
   */
  public static BFedIdRegistrationState make(int ordinal)
  {
    // For example, make(1) returns the shared registered constant.
    return (BFedIdRegistrationState)unregistered.getRange().get(ordinal, false);
  }

  /** 
   * Useful for indexing the tag.
   */
  public static BFedIdRegistrationState make(String tag)
  {
    return (BFedIdRegistrationState)unregistered.getRange().get(tag);
  }

  private BFedIdRegistrationState(int ordinal) { super(ordinal); }
  public static final BFedIdRegistrationState DEFAULT = BFedIdRegistrationState.unregistered;
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFedIdRegistrationState.class);

  public boolean isRegistered()
  {
    // Written as not-unregistered; with only two values this is true exactly for registered.
    return this != unregistered;
  }
}
