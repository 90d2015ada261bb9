package com.tridium.cloudLink.backup;

import com.tridium.cloudLink.channel.BBackupChannel;
import com.tridium.cloudLink.util.BICachingCertificateConsumer;
import com.tridium.cloudLink.util.BRunnableNamedJob;
import com.tridium.util.ThrowableUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.category.BCategoryMask;
import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * A configuration to periodically back up the Niagara database to cloud storage.  A backup may either
 * run according to the {@link #executionTime} schedule, or run <i>once</i> immediately when
 * the {@link #execute()} method is invoked.
 * <p>
 * This descriptor may be configured with the positional override {@link #executionTime} to take
 * a fixed time for the backup to run.  By default, this executes at the default time of 02:00 on Sunday.
 * This may be overridden to take a specific time, or to take an interval, i.e. every 24 hours,
 * according to the user's preference.  If the {@link #enabled} property is false, this
 * does not carry out a backup regardless of the configured {@code executionTime}.
 * <p>
 * A summary backup note may be configured with the {@link #backupNote} property.  This may be
 * used to provide information about the system at the time the backup occurred.
 * <p>
 * A backup configuration may optionally exclude files and directories from the database backup using
 * the {@link #excludeFiles} and {@link #excludeFolders} properties.
 * <p>
 * The {@link #alarmOnFailure} property controls whether or not a configured cloud backup policy
 * raises an alarm if a backup attempted by the policy fails.  It is true by default, but should be
 * set to false if it is more desirable to view the faulted status of the backup policy in the Station's
 * Spy page over receiving alarms when a backup fails.
 */
@NiagaraType
@NiagaraProperty(
  name = "executionTime",
  type = "BTimeTrigger",
  defaultValue = "new BTimeTrigger(BDailyTriggerMode.make(BTime.make(2, 0, 0), BDaysOfWeekBits.sunday, BRelTime.HOUR))",
  override = true
)
@NiagaraProperty(
        name = "backupNote",
        type = "String",
        defaultValue = "",
        facets = @Facet(name = "BFacets.MAX", value = "NOTE_MAX_CHARS")
)
@NiagaraProperty(
        name = "excludeFiles",
        type = "BString",
        defaultValue = "*.lock;*backup*;console.*;config.bog.b*;config_backup*;dirty.fl"
)
@NiagaraProperty(
  name = "excludeFolders",
  type = "BOrdList",
  defaultValue = "BOrdList.make(new BOrd[] { BOrd.make(\"file:^^webFileCache\"), " +
                 "BOrd.make(\"file:^^cloudLinkModel\"), " +
                 "BOrd.make(\"file:^^cloudLinkHistory\"), " +
                 "BOrd.make(\"file:^^orientSystemDb\")"+
                 "})",
  facets = {
    @Facet(name="BFacets.MULTI_LINE", value="BBoolean.TRUE"),
    @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:IDirectory\")") }
)
@NiagaraProperty(
        name = "alarmOnFailure",
        type = "boolean",
        defaultValue = "true"
)
@NiagaraProperty(
        name = "alarmSourceInfo",
        type = "BAlarmSourceInfo",
        defaultValue = "initAlarmSourceInfo()"
)
@NiagaraAction(
        name = "ackAlarm",
        parameterType = "BAlarmRecord",
        defaultValue = "new BAlarmRecord()",
        returnType = "BBoolean",
        flags = 4
)
public class BCloudBackupPolicy
  extends BAbstractDescriptor
  implements BIAlarmSource, BICachingCertificateConsumer
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  /**
   * The schedule for how often the backup will run.
   */
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final Property executionTime = newProperty(0, new BTimeTrigger(BDailyTriggerMode.make(BTime.make(2, 0, 0), BDaysOfWeekBits.sunday, BRelTime.HOUR)), null);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * The note supplied with this backup
   */
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final Property backupNote = newProperty(0, "", BFacets.make("max", 1024));
  /**
   * Get the {@code backupNote} property.
   * The note supplied with this backup
   * @see #backupNote
   */
  public String getBackupNote() { return getString(backupNote); }
  /**
   * Set the {@code backupNote} property.
   * The note supplied with this backup
   * @see #backupNote
   */
  public void setBackupNote(String v) { setString(backupNote, v, null); }
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Any files not intended to be backed up in out-of-the-box Niagara system operation.
   * Wildcard characters may be used to represent more than one character, to backup files
   * that start with, end in, or have a particular substring with the wildcard '*' symbol.
   * To exclude multiple files or patterns simultaneously, separate each individual entry
   * with a semi-colon ';' in the string.
   */
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final Property excludeFiles = newProperty(0, "*.lock;*backup*;console.*;config.bog.b*;config_backup*;dirty.fl", null);

  /**
   * Get the {@code excludeFiles} property.
   * Any files not intended to be backed up in out-of-the-box Niagara system operation.
   * Wildcard characters may be used to represent more than one character, to backup files
   * that start with, end in, or have a particular substring with the wildcard '*' symbol.
   * To exclude multiple files or patterns simultaneously, separate each individual entry
   * with a semi-colon ';' in the string.
   * @see #excludeFiles
   */
  public String getExcludeFiles() { return getString(excludeFiles); }

  /**
   * Set the {@code excludeFiles} property.
   * Any files not intended to be backed up in out-of-the-box Niagara system operation.
   * Wildcard characters may be used to represent more than one character, to backup files
   * that start with, end in, or have a particular substring with the wildcard '*' symbol.
   * To exclude multiple files or patterns simultaneously, separate each individual entry
   * with a semi-colon ';' in the string.
   * @see #excludeFiles
   */
  public void setExcludeFiles(String v) { setString(excludeFiles, v, null); }
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  /**
   * Any folders not intended to be backed up in out-of-the-box Niagara system operation.
   * If children of a folder need to be individually excluded, their names need to be
   * listed as exclusions as well.
   */
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final Property excludeFolders = newProperty(0,
    BOrdList.make(new BOrd[] {
      BOrd.make("file:^^webFileCache"),
      BOrd.make("file:^^cloudLinkModel"),
      BOrd.make("file:^^cloudLinkHistory"),
      BOrd.make("file:^^orientSystemDb")
    }),
    BFacets.make(
      BFacets.make("multiLine", BBoolean.TRUE),
      BFacets.make("targetType", BString.make("baja:IDirectory"))
    ));

  /**
   * Get the {@code excludeFolders} property.
   * Any folders not intended to be backed up in out-of-the-box Niagara system operation.
   * If children of a folder need to be individually excluded, their names need to be
   * listed as exclusions as well.
   * @see #excludeFolders
   */
  public BOrdList getExcludeFolders() { return (BOrdList)get(excludeFolders); }

  /**
   * Set the {@code excludeFolders} property.
   * Any folders not intended to be backed up in out-of-the-box Niagara system operation.
   * If children of a folder need to be individually excluded, their names need to be
   * listed as exclusions as well.
   * @see #excludeFolders
   */
  public void setExcludeFolders(BOrdList v) { set(excludeFolders, v, null); }
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Alarm if any backup configured by this policy fails.
   */
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final Property alarmOnFailure = newProperty(0, true, null);

  /**
   * Get the {@code alarmOnFailure} property.
   * Alarm if any backup configured by this policy fails.
   * @see #alarmOnFailure
   */
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }

  /**
   * Set the {@code alarmOnFailure} property.
   * Alarm if any backup configured by this policy fails.
   * @see #alarmOnFailure
   */
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Configure the alarm source information for this policy.
   */
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);

  /**
   * Get the {@code alarmSourceInfo} property.
   * Configure the alarm source information for this policy.
   * @see #alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }

  /**
   * Set the {@code alarmSourceInfo} property.
   * Configure the alarm source information for this policy.
   * @see #alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);

  /**
   *
   * Acknowledge an alarm, indicating that the runtime operator has seen the alarm
   * and that any necessary operator actions have been carried out.
   *
   * @param p A parameter object.
   * @return A return object.
   */
  public BBoolean ackAlarm(BAlarmRecord p) { return (BBoolean)invoke(ackAlarm, p, null); }
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudBackupPolicy.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  ////////////////////////////////////////////////////////////////
  // Constructor / Lifecycle
  ////////////////////////////////////////////////////////////////
  protected BJob job;
  // Set by postExecute before the job is submitted and cleared in doExecute's finally block, so it
  // only holds the invoking context while a backup of this policy is pending or running.
  protected Context context;
  // Created in started(), so alarm handling is only wired up once the component is running.
  private AlarmSupport alarmSupport;

  /**
   * Initialize the alarm support and the folder exclusions.
   */
  @Override
  public void started()
    throws Exception
  {
    super.started();
    // The ack, normal and offnormal helpers all take this support object. It is rebuilt on every
    // start from the current alarmSourceInfo value.
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());

    // If the data recovery service is present, automatically exclude its 'dataRecovery'
    // folder from any folder backups.  Note that this check will be done once on every
    // station restart and not once per backup.
    Sys.findService(BIDataRecoveryService.TYPE)
      .ifPresent(dataRecoveryService -> {
        // excludeFolders is a persisted property and this runs on every start. Without the
        // duplicate check, each restart would append another copy of this ord.
        BOrd newExclude = BOrd.make("file:^^dataRecovery");
        boolean addToExclude = true;

        // Check if the exclude list already contains the dataRecovery exclude
        for (BOrd anOrdList : getExcludeFolders().toArray())
        {
          // Only an exact ord match counts as present. A differently written ord for the same
          // folder would still cause this one to be added.
          if (anOrdList.equals(newExclude))
          {
            addToExclude = false;
            break;
          }
        }

        // The list is read again here instead of reusing the copy from the loop. BOrdList.add
        // returns a new list, which is then stored through the setter.
        if (addToExclude)
        {
          setExcludeFolders(BOrdList.add(getExcludeFolders(), newExclude));
        }
      });
  }

  /**
   * If this policy becomes disabled, then cancel any running job.
   */
  @Override
  public void changed(Property p, Context cx)
  {
    // While the component is not running, property changes are ignored entirely, including the
    // base class handling.
    if (!isRunning())
    {
      return;
    }
    super.changed(p, cx);
    if (p.equals(status))
    {
      if (getStatus().isDisabled())
      {
        // jobRunning is shared by every policy, so it may be set by another policy's backup. The
        // job check limits cancellation to this policy's own job. The job field is kept after
        // completion, so isAlive() is what tells a live job from a finished one.
        if (jobRunning.get() && job != null && job.isAlive())
        {
          job.log().message("cloudLink", "backup.job.canceledByDisabled");
          job.cancel();
        }
      }
    }
  }

  /**
   * Ensure that this policy only exists under the policy container.
   * @param parent the parent proposed for this policy.
   */
  @Override
  public final boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BCloudBackupPolicyContainer;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Execution
  ///////////////////////////////////////////////////////////////////////////////

  /** Run the backup through the parent channel and wait for it to complete. */
  public void doExecute()
  {
    try
    {
      // Every early return still passes through the finally block, which releases the shared
      // jobRunning flag.
      if (!isRunning())
      {
        return;
      }
      BBackupChannel channel = getChannel();
      if (channel == null)
      {
        log.severe("Cloud Backup Policy execution failed. Backup channel not found.");
        return;
      }
      // postExecute assigns job before submitting it, so this only trips when doExecute is invoked
      // without going through postExecute.
      if (job == null)
      {
        log.severe("Cloud Backup Policy execution failed. There is no job to create the backup.");
        return;
      }
      job.log().message("cloudLink", "backup.job.start");
      job.setJobState(BJobState.running);
      executeInProgress();
      // The backupNote facet caps the value at 1024, and this truncates again before sending. The
      // channel therefore never receives more than 1024 characters.
      String note = truncateNote(job, getBackupNote());
      // join() blocks the job thread until the channel finishes. That keeps jobRunning set for the
      // whole upload and lets the finally block run only after the outcome is recorded. The
      // handler returns null in both branches, so the outcome is reported through the job and
      // status instead of the return value.
      channel.backup(job, getExcludeFiles(), getExcludeFolders(), note, context)
        .handle((result, exception) -> {
          if (exception != null)
          {
            // An interruption marks the job canceled instead of failed. Both paths still go
            // through executeFail.
            if (exception instanceof InterruptedException)
            {
              handleInterruptedException((InterruptedException)exception);
            }
            else
            {
              handleException(exception);
            }
          }
          else
          {
            executeOk();
            job.log().message("cloudLink", "backup.job.backupSuccess");
            job.success();
          }
          return null;
        })
        .join();
    }
    finally
    {
      // This must always run, even after an exception. Otherwise the static flag would stay set
      // and every policy would refuse to back up until the station restarts.
      jobRunning.set(false);
      context = null;
    }
  }

  /** Acknowledge an alarm and clear the unacked alarm status bit if it was acknowledged. */
  public final BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    // processAlarmAck never throws and reports false on error. The unacked bit is cleared only
    // when the ack actually succeeded.
    BBoolean alarmAck = BBoolean.make(processAlarmAck(alarmSupport, ackRequest));
    if (alarmAck.getBoolean())
    {
      // 128: unacked alarm bit
      setStatus(BStatus.make(getStatus(), 128, false));
    }
    return alarmAck;
  }

  /** Use the category mask of the parent when there is one. */
  @Override
  public final BCategoryMask getCategoryMask()
  {
    // isParentLegal restricts the parent to the policy container, so a mounted policy always takes
    // its category mask from that container.
    return getParent() == null ? super.getCategoryMask() : getParent().asComponent().getCategoryMask();
  }

  /** Use the applied category mask of the parent when there is one. */
  @Override
  public final BCategoryMask getAppliedCategoryMask()
  {
    return getParent() == null ? super.getAppliedCategoryMask() : getParent().asComponent().getAppliedCategoryMask();
  }

  /**
   * Update the disabled bit from this policy and its channel, and the fault bit
   * from the last failure and success times.
   */
  public void updateStatus()
  {
    // Starting from the current bits keeps the alarm and unacked bits. Only the disabled (1) and
    // fault (2) bits are recomputed here.
    int newStatus = getStatus().getBits();
    BBackupChannel channel = getChannel();
    // 1: disabled bit
    if (getEnabled() && (channel == null || !channel.getStatus().isDisabled()))
    {
      // A missing channel counts as enabled, so only this policy's own enabled flag decides.
      newStatus &= ~1;
    }
    else
    {
      newStatus |= 1;
    }
    // 2: fault bit
    if (!getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess()))
    {
      // Fault means the latest failure is newer than the latest success. For example, a failure at
      // 10:05 after a success at 10:00 sets fault, and a success at 10:20 clears it again.
      newStatus |= 2;
    }
    else
    {
      newStatus &= ~2;
    }
    // Returning early when nothing changed avoids a setStatus call, and with it a change event, on
    // every update.
    if (newStatus == getStatus().getBits())
    {
      return;
    }
    setStatus(BStatus.make(newStatus));
  }

  /** Return to normal if this policy was in alarm. */
  @Override
  public void executeOk()
  {
    // Only the alarm bit (8) is cleared on success. An unacked bit (128) stays set until the alarm
    // is acknowledged through ackAlarm.
    if (getStatus().isAlarm())
    {
      processAlarmNormal(alarmSupport);
      // 8: alarm bit
      setStatus(BStatus.make(getStatus(), 8, false));
    }
    super.executeOk();
  }

  /** Raise an offnormal alarm on failure if configured to and not already in alarm. */
  @Override
  public final void executeFail(String reason)
  {
    // The not-in-alarm check means repeated failures, such as periodic retries, raise one
    // offnormal alarm until a success returns it to normal.
    if (getAlarmOnFailure() && !getStatus().isAlarm())
    {
      if (reason == null)
      {
        // An empty reason prevents the text "null" from being appended to the alarm message, and
        // the base class receives an empty reason instead of null.
        reason = "";
      }
      // If raising the alarm throws, ackRequired comes back false and the alarm bit is still set
      // below.
      boolean ackRequired = processAlarmOffnormal(alarmSupport, getAlarmSourceInfo(), reason);
      int newStatus = getStatus().getBits();
      // 8: alarm bit, 0x80: unacked alarm bit
      newStatus |= 8;
      if (ackRequired)
      {
        newStatus |= 0x80;
      }
      setStatus(BStatus.make(newStatus));
    }
    super.executeFail(reason);
  }

  /** Create and submit the backup job based on the user session perspective */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // getAndSet claims the static flag atomically, so at most one backup runs at a time across all
    // policies. A refused request records a failure on this policy and may raise its alarm. This
    // policy's job and context fields are left untouched.
    if (jobRunning.getAndSet(true))
    {
      // Only allow one job at a time to run (shared by all instances); otherwise bail.
      String msg = "Unable to start cloud backup. A backup job is already in progress.";
      log.warning(msg);
      executeFail(msg);
      return null;
    }

    try
    {
      // Both fields must be assigned before submit(), because doExecute reads them from the job
      // thread and returns early when job is null.
      this.context = cx;
      job = makeJob(new Invocation(this, action, arg, cx));
      job.submit(cx);
      log.fine("Backup job started");
    }
    catch (Exception ex)
    {
      String msg = "Unable to start cloud backup. An error occurred while submitting the job.";
      log.log(Level.WARNING, msg, log.isLoggable(Level.FINE) ? ex : null);
      // Releasing the flag on a submit failure is required, otherwise no later backup could start.
      jobRunning.getAndSet(false);
      job = null;
      context = null;
      executeFail(msg);
    }

    // The caller never gets a future, so completion is only visible through the job and the policy
    // status.
    return null;
  }

  /** @return the execute action to use when updating the certificate */
  @Override
  public Action getCertificateUpdateAction()
  {
    // A certificate update re-runs the backup through the same execute path.
    return execute;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Job
  ///////////////////////////////////////////////////////////////////////////////

  protected BJob makeJob(Invocation invocation)
  {
    BRunnableNamedJob namedJob = new BRunnableNamedJob(invocation, 1);
    namedJob.setJobName(lex.get("backup.job.name"));
    return namedJob;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Support Methods - Job related
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Handle an InterruptedException from the backup by marking the job canceled.
   */
  protected void handleInterruptedException(InterruptedException interExcept)
  {
    // Only called from doExecute after its null check, so job is set here.
    executeFail(lex.get("backup.job.canceled"));
    job.canceled();
  }

  /**
   * Handle any other exception from the backup by marking the job failed.
   */
  protected void handleException(Throwable except)
  {
    log.log(Level.WARNING, "Exception in backup job", log.isLoggable(Level.FINE) ? except : null);
    // The stack dump becomes the failure reason and ends up in the offnormal alarm text.
    executeFail(ThrowableUtil.dumpToString(except, 1));
    job.failed(except);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Support Methods - Other
  ///////////////////////////////////////////////////////////////////////////////

  /** Find the parent channel */
  protected BBackupChannel getChannel()
  {
    // Walks every ancestor, normally policy to container to channel. Returns null when the policy
    // is not under a channel.
    BComplex parent = getParent();
    while (parent != null && !(parent instanceof BBackupChannel))
    {
      parent = parent.getParent();
    }
    return (BBackupChannel)parent;
  }

  /** @returns an initialized alarm source info for this object */
  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setSourceName(BFormat.make("CloudLink %parent.parent.parent.displayName% %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(cloudLink:backup.failure)%"));
    asi.setToNormalText(BFormat.make("%lexicon(cloudLink:backup.success)%"));
    return asi;
  }

  /** Generate a return to normal alarm */
  protected static void processAlarmNormal(AlarmSupport support)
  {
    try
    {
      // Failures are logged, not rethrown, so executeOk still clears the alarm bit and calls the
      // base class.
      support.toNormal(null);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "Cannot process Normal alarm:" + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  /** Generate an offnormal alarm. Return a flag indicating if the alarm requires an ack from the
   * user before it returns to normal. */
  @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
  protected static boolean processAlarmOffnormal(AlarmSupport support, BAlarmSourceInfo info, String reason)
  {
    // Stays false if anything below throws, so no unacked bit is set for an alarm that was never
    // generated.
    boolean ackRequired = false;
    try
    {
      boolean required = support.isAckRequired(BSourceState.offnormal);
      BFacets alarmData = info.makeAlarmData(BSourceState.offnormal);
      String msgText = alarmData.gets("msgText","");
      // The reason goes on its own line after the configured text. For example, "Backup failed"
      // becomes "Backup failed\n<reason>".
      alarmData = BFacets.make(alarmData, "msgText", BString.make(msgText + '\n' + reason));
      support.newOffnormalAlarm(alarmData);
      ackRequired = required;
    }
    catch (Throwable ex)
    {
      log.log(Level.WARNING, "Cannot process off normal alarm: " + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
    }
    return ackRequired;
  }

  /**
   * Handle the creation of an alarm acknowledgement. Return whether the alarm was successfully ack'd.
   */
  protected static boolean processAlarmAck(AlarmSupport support, BAlarmRecord ackRequest)
  {
    try
    {
      return support.ackAlarm(ackRequest);
    }
    catch (Throwable ex)
    {
      log.log(Level.WARNING, "Cannot process alarm ack: " + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
      // Any error counts as not acknowledged, so doAckAlarm keeps the unacked bit.
      return false;
    }
  }

  /**
   * Method to handle truncation of over-sized (1024 characters) note
   *
   * @param job Niagara Job
   * @param note String note to possibly truncate
   * @return note that can be safely sent with backup request
   */
  protected static String truncateNote(BJob job, String note)
  {
    // Backup note max chars is 1024, truncate if over 1024 characters
    if (note.length() > 1024)
    {
      // A 1500-character note keeps its first 1024 characters. A note of exactly 1024 is returned
      // unchanged. Lengths are counted in Java chars.
      String truncatedNote = note.substring(0, 1024);
      log.info(String.format("Backup note was truncated to %d characters, the maximum supported.", 1024));
      job.log().message("cloudLink", "backup.job.note.truncated");

      return truncatedNote;
    }
    return note;
  }

  ////////////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////////////

  /** Prevent simultaneous running backups. */
  protected static final AtomicBoolean jobRunning = new AtomicBoolean();

  /** Backup logger */
  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");

  /** Localization */
  private static final Lexicon lex = Lexicon.make("cloudLink");
}
