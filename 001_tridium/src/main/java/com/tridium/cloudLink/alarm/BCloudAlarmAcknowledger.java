package com.tridium.cloudLink.alarm;

import com.tridium.alarm.ack.BAlarmAcknowledger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * The user defined alarm acknowledger is simply a base
 * implementation that can be overridden to create an alarm
 * acknowledger that is specific to a device implementation.
 *
 * To create an alarm acknowledger override the
 * `handleAlarm()` method.
 */

@NiagaraType
public class BCloudAlarmAcknowledger extends BAlarmAcknowledger {

  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BCloudAlarmAcknowledger.class);

  /**
   * Override this method to add in new alarm ack code
   */
  public void handleAlarm(BUuid uuid, String userName) {
    // The default passes the uuid and user name straight to the inherited ackAlarm; an override
    // that skips this call leaves the alarm unacknowledged.
    ackAlarm(uuid, userName);
  }
}
