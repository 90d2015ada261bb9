package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.auth.BFedIdAuthenticationState;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Ordinals are persisted values, so ranges may only be appended, never reordered.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("unauthenticated"),
    @Range("authenticationPending"),
    @Range("authenticated"),
    @Range("authenticationFailed")
  },
  defaultValue = "unauthenticated"
)
public final class BSystemAuthenticationState
  extends BFrozenEnum
{

  /*-
  <Forge System Authentication State>
  <doc>
  Authentication state of the gateway system with the Forge IoT Hub.
  </doc>
  range
  {
    unauthenticated {ordinal = 0}
    authenticationPending {ordinal = 1}
    authenticated {ordinal = 2}
    authenticationFailed {ordinal = 3}
  }
  </>
  */

//region Enum Ranges

  public static final int UNAUTHENTICATED = 0;

  // These constants must equal the ordinals in the range above; the switch in
  // toFedIdAuthenticationState depends on them.
  public static final int AUTHENTICATION_PENDING = 1;

  public static final int AUTHENTICATED = 2;

  public static final int AUTHENTICATION_FAILED = 3;

  public static final BSystemAuthenticationState unauthenticated = new BSystemAuthenticationState(UNAUTHENTICATED);
  public static final BSystemAuthenticationState authenticationPending = new BSystemAuthenticationState(AUTHENTICATION_PENDING);
  public static final BSystemAuthenticationState authenticated = new BSystemAuthenticationState(AUTHENTICATED);
  public static final BSystemAuthenticationState authenticationFailed = new BSystemAuthenticationState(AUTHENTICATION_FAILED);

//endregion Enum Ranges

//region Factories

  public static BSystemAuthenticationState make(int ordinal) {
    return (BSystemAuthenticationState)unauthenticated.getRange().get(ordinal, false);
  }

  public static BSystemAuthenticationState make(String tag) {
    return (BSystemAuthenticationState)unauthenticated.getRange().get(tag);
  }

  private BSystemAuthenticationState(int ordinal) {
    super(ordinal);
  }

//endregion Factories

//region Constants

  /**
   * <code>BSystemAuthenticationState</code> is the default.
   *
   */
  public static final BSystemAuthenticationState DEFAULT = unauthenticated;

//endregion Constants

//region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSystemAuthenticationState.class);

//endregion Type


  /**
   * Indicates whether authentication state is considered to be 'authenticated'.
   * @return True if the state is 'authenticated'
   */
  public boolean isAuthenticated() {
    // Identity comparison is enough because the private constructor limits instances to the four
    // constants.
    return this == authenticated;
  }

  /**
   * Convert the system 'authentication state' value to the equivalent {@link BFedIdAuthenticationState} value
   * @return The corresponding BFedIdAuthenticationState value
   */
  public BFedIdAuthenticationState toFedIdAuthenticationState() {
    int ordinal = this.getOrdinal();
    // Ordinals with no case of their own fall through to unauthenticated.
    switch (ordinal) {
      case AUTHENTICATION_PENDING:
        return BFedIdAuthenticationState.authenticationPending;
      case AUTHENTICATED:
        return BFedIdAuthenticationState.authenticated;
      case AUTHENTICATION_FAILED:
        return BFedIdAuthenticationState.authenticationFailed;
      case UNAUTHENTICATED:
      default:
        return BFedIdAuthenticationState.unauthenticated;
    }
  }

}
