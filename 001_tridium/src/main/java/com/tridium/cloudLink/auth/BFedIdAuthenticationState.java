/*
 * Frozen enum of four authentication states, ordinals 0 to 3, with unauthenticated as the default.
 * Either make method turns an ordinal or a tag into the matching shared constant through the
 * enum's range. isAuthenticated is true only for the authenticated constant.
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
  range = { @Range("unauthenticated"), @Range("authenticationPending"), @Range("authenticated"), @Range("authenticationFailed")},
  defaultValue = "unauthenticated"
)
public final class BFedIdAuthenticationState extends BFrozenEnum
{
  public static final int UNAUTHENTICATED = 0;
  public static final int AUTHENTICATION_PENDING = 1;
  public static final int AUTHENTICATED = 2;
  public static final int AUTHENTICATION_FAILED = 3;
  public static final BFedIdAuthenticationState unauthenticated = new BFedIdAuthenticationState(UNAUTHENTICATED);
  public static final BFedIdAuthenticationState authenticationPending = new BFedIdAuthenticationState(AUTHENTICATION_PENDING);
  public static final BFedIdAuthenticationState authenticated = new BFedIdAuthenticationState(AUTHENTICATED);
  public static final BFedIdAuthenticationState authenticationFailed = new BFedIdAuthenticationState(AUTHENTICATION_FAILED);

  /**
   * Useful for indexing the ordinal
   */
  public static BFedIdAuthenticationState make(int ordinal)
  {
    // The ordinal is looked up in the range of the shared constants, so make(2) returns the same
    // authenticated instance as the field.
    return (BFedIdAuthenticationState)unauthenticated.getRange().get(ordinal, false);
  }

  /**
   * Useful for indexing the tag.
   */
  public static BFedIdAuthenticationState make(String tag)
  {
    // Tags are the range names, such as authenticationPending, which match the constant field
    // names.
    return (BFedIdAuthenticationState)unauthenticated.getRange().get(tag);
  }

  private BFedIdAuthenticationState(int ordinal) { super(ordinal); }
  public static final BFedIdAuthenticationState DEFAULT = BFedIdAuthenticationState.unauthenticated;
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFedIdAuthenticationState.class);

  public boolean isAuthenticated()
  {
    // Identity comparison holds because the constructor is private and values come from the shared
    // constants, so pending and failed both give false.
    return this == authenticated;
  }
}
