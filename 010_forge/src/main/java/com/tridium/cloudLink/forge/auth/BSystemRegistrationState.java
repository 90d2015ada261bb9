package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.auth.BFedIdRegistrationState;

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
    @Range("unregistered"),
    @Range("needsProvisioning"),
    @Range("registered")
  },
  defaultValue = "unregistered"
)
public final class BSystemRegistrationState
  extends BFrozenEnum
{

  /*-
  <Forge System Registration State>
  <doc>
  Current state of the gateway system with respect to having been registered with the cloud gateway service.
  </doc>
  range
  {
    unregistered {ordinal = 0}
    needsProvisioning {ordinal = 1}
    registered {ordinal = 2}
  }
  </>
  */

//region Enum Ranges

  public static final int UNREGISTERED = 0;
  // These constants must equal the ordinals in the range above; the switch in
  // toFedIdRegistrationState depends on them.
  public static final int NEEDS_PROVISIONING = 1;
  public static final int REGISTERED = 2;

  public static final BSystemRegistrationState unregistered         = new BSystemRegistrationState(UNREGISTERED);
  public static final BSystemRegistrationState needsProvisioning    = new BSystemRegistrationState(NEEDS_PROVISIONING);
  public static final BSystemRegistrationState registered           = new BSystemRegistrationState(REGISTERED);

//endregion Enum Ranges

//region Factories

  public static BSystemRegistrationState make(int ordinal) {
    return (BSystemRegistrationState)unregistered.getRange().get(ordinal, false);
  }

  public static BSystemRegistrationState make(String tag) {
    return (BSystemRegistrationState)unregistered.getRange().get(tag);
  }

  private BSystemRegistrationState(int ordinal) {
    super(ordinal);
  }

//endregion Factories

//region Constants

  /**
   * <code>BSystemRegistrationState</code> is the default.
   *
   */
  public static final BSystemRegistrationState DEFAULT = unregistered;

//endregion Constants

//region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSystemRegistrationState.class);

//endregion Type

  /**
   * Indicates whether registration state is considered to be 'registered', including state when provisioning
   * is still needed.
   * @return True if the state is 'registered'
   */
  public boolean isRegistered() {
    // needsProvisioning counts as registered here. Only the unregistered state returns false.
    return (this != unregistered);
  }

  /**
   * Convert the system 'registration state' value to the equivalent {@link BFedIdRegistrationState} value
   * @return The corresponding BFedIdRegistrationState value
   */
  public BFedIdRegistrationState toFedIdRegistrationState() {
    int ordinal = this.getOrdinal();
    // NEEDS_PROVISIONING and REGISTERED both map to registered, so the provisioning step is not
    // visible in the fed-id state.
    switch (ordinal) {
      case NEEDS_PROVISIONING:
      case REGISTERED:
        return BFedIdRegistrationState.registered;
      case UNREGISTERED:
      default:
        return BFedIdRegistrationState.unregistered;
    }
  }
}
