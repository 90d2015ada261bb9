/*
 * Acknowledges one station alarm for a remote message. acknowledgeAlarm parses the id, loads the
 * record from the alarm database and checks the caller's rights on its alarm class. It then stamps
 * the record with the requesting app's id and name, stores it and hands the uuid to the
 * acknowledger child. Every outcome comes back as an AckAlarmResult with a success flag and a
 * text. Success depends on whether the acknowledger's failure counter moved during the call, so
 * the acknowledger property is state shared by every call.
 */
package com.tridium.cloudLink.command;

import com.tridium.cloudLink.alarm.BCloudAlarmAcknowledger;
import com.tridium.cloudLink.msg.AckAlarmResult;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPermissions;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BUuid;

/**
 * To enable alarm handling, the user must either have Operator or Admin permissions on the
 * associated alarm class.
 */
@NiagaraType
@NiagaraProperty(name = "acknowledger", type = "BCloudAlarmAcknowledger", defaultValue = "new BCloudAlarmAcknowledger()", flags = Flags.HIDDEN | Flags.READONLY)
public abstract class BAckAlarmCommand extends BCommand {
    /* ----------------------------------------------------------------------
     * Property "acknowledger"
     * ---------------------------------------------------------------------- */
    
    /**
     * Slot for the {@code acknowledger} property.
     * @see #getAcknowledger
     * @see #setAcknowledger
     */
    public static final Property acknowledger = newProperty(Flags.HIDDEN | Flags.READONLY, new BCloudAlarmAcknowledger(), null);
    
    /**
     * Get the {@code acknowledger} property.
     * @see #acknowledger
     */
    public BCloudAlarmAcknowledger getAcknowledger() { return (BCloudAlarmAcknowledger)get(acknowledger); }
    
    /**
     * Set the {@code acknowledger} property.
     * @see #acknowledger
     */
    public void setAcknowledger(BCloudAlarmAcknowledger v) { set(acknowledger, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAckAlarmCommand.class);

  ///////////
  // Fields
  ///////////
  private static final String ackAppId = "CloudAcknowledgerAppID";
  /**
   * These two facet keys hold the requesting app's id and name when they are added to the alarm
   * data.
   */
  private static final String ackAppName = "CloudAcknowledgerName";

  @Override
  public void started() throws Exception
  {
    super.started();
    // This runs after super.started(), so every start sets the acknowledger's same-source option
    // back to false.
    getAcknowledger().setAckAlarmsFromSameSource(false);
  }

  /**
   * The message id is used only in log and result texts. cx must carry a user, because its name
   * and permissions are read below.
   */
  protected AckAlarmResult acknowledgeAlarm(String messageId, String alarmId, String appId, String appName, Context cx)
  {
    // parse the alarm id string and verify it encodes a Uuid
    BUuid uuid;
    try
    {
      // Any parse failure is caught and reported as an invalid-format result, and the database is
      // never opened.
      uuid = BUuid.make(alarmId);
    }
    catch (Exception ex)
    {
      log.warning(() -> String.format("Unable to ack alarm, invalid alarm id format %s %s", alarmId, messageId));
      return new AckAlarmResult(false, "The alarm with id " + alarmId + " has invalid format");
    }

    // The failure counter is read before any work and compared with its value at the end to decide
    // success.
    int totalFailures = getAcknowledger().getTotalAlarmAckedFailures();
    // Retrieve the alarm service
    final BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BUser user = cx.getUser();

    // Read the record from the alarm db
    try (final AlarmDbConnection conn = alarmService.getAlarmDb().getDbConnection(null))
    {
      // Try-with-resources closes the connection on every return path, including the early failure
      // returns.
      BAlarmRecord rec = conn.getRecord(uuid);
      if (rec == null)
      {
        log.info(() -> String.format("Unable to ack alarm, Could not find alarm with id %s, message id %s", alarmId, messageId));
        return new AckAlarmResult(false, "Could not find alarm with id " + alarmId);
      }
      // Permission is checked before the acknowledged state, so a user without rights gets a
      // failure even for an alarm that is already acknowledged.
      if (!hasAlarmAckPermissions(alarmService, rec, user))
      {
        log.warning(() -> String.format("Failure to acknowledge alarm with ID %s due to insufficient permission for user %s, message id %s",
          alarmId, user.getUsername(), messageId));
        return new AckAlarmResult(false, String.format("Insufficient permission to acknowledge alarm with ID %s", alarmId));
      }

      // if we still need to...ack it
      if (!rec.isAcknowledged())
      {
        // Update the alarm data with new ack info
        rec = (BAlarmRecord)rec.newCopy(true);

        // This runs only for an unacknowledged record. An already-acknowledged one skips the
        // write, the counter stays the same and the result says Acknowledged. The edits go to a
        // copy, not to the record returned by getRecord.
        BFacets ackFacets = BFacets.make(ackAppId, BString.make(appId), ackAppName, BString.make(appName));
        // The two ack facets are combined with the record's existing alarm data.
        rec.setAlarmData(BFacets.make(rec.getAlarmData(), ackFacets));

        // persist
        conn.update(rec);
        // The record is written before the acknowledger is called with the uuid and the user's
        // name. An exception from either one lands in the catch below.
        getAcknowledger().handleAlarm(uuid, user.getName());

        actionLog.config(() -> String.format("Message id %s: Alarm id %s is being acknowledged by %s", messageId, alarmId, user.getUsername()));

      }
    }
    catch (Exception ex)
    {
      // Any exception from the lookup, update or acknowledger returns a failure that carries the
      // exception message.
      log.warning(() -> String.format("Failure to acknowledge alarm (%s) %s %s", alarmId, ex, messageId));
      return new AckAlarmResult(false, String.format("Unable to ack alarm with ID %s, %s", alarmId, ex.getMessage()));
    }

    // Example: if the counter reads 3 before and 3 after, the call succeeds. If it reads 4 after,
    // the acknowledger counted a failure, so the text reads Unable to acknowledge.
    Boolean success = getAcknowledger().getTotalAlarmAckedFailures() == totalFailures;
    return new AckAlarmResult(success, (success ? "Acknowledged" : "Unable to acknowledge") + " alarm with id " + alarmId);
  }

  private static boolean hasAlarmAckPermissions(BAlarmService alarmService, BAlarmRecord alarmRec, BUser user)
  {
    // The alarm class is looked up by the class name stored on the record.
    BAlarmClass alarmClass = alarmService.lookupAlarmClass(alarmRec.getAlarmClass());
    final BPermissions permissions = user.getPermissionsFor(alarmClass);

    // Either operator write or admin write on that alarm class is enough to acknowledge.
    return (permissions.hasOperatorWrite() || permissions.hasAdminWrite());
  }

}
