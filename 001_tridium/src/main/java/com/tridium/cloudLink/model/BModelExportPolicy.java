package com.tridium.cloudLink.model;

import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.util.BRunnableNamedJob;
import com.tridium.util.ThrowableUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Relation;
import javax.baja.util.BFormat;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * The model publishing policy is responsible for the following roles:
 * <p/>
 * 1.  Gathering parameters and defining the "job" that will create and send the model to the cloud service.
 * 2.  Running that job in a separate thread.
 * 3.  Creating an alarm record when the job fails.
 */
@NiagaraType
@NiagaraProperties
(
  {
    @NiagaraProperty
    (
      name = "executionTime",
      type = "BTimeTrigger",
      defaultValue = "new BTimeTrigger(BManualTriggerMode.make())",
      flags = Flags.HIDDEN | Flags.READONLY,
      override = true
    ),
    @NiagaraProperty
    (
      name = "alarmOnFailure",
      type = "boolean",
      defaultValue = "true"
    ),
    @NiagaraProperty
    (
      name = "alarmSourceInfo",
      type = "BAlarmSourceInfo",
      defaultValue = "initAlarmSourceInfo()"
    ),
    @NiagaraProperty
    (
      name = "singleJob",
      type = "BBoolean",
      defaultValue = "BBoolean.TRUE",
      flags = Flags.HIDDEN | Flags.READONLY
    )
  }
)
@NiagaraAction(
  name = "ackAlarm",
  flags = Flags.HIDDEN,
  parameterType = "BAlarmRecord",
  defaultValue = "new BAlarmRecord()",
  returnType = "BBoolean"
)
public abstract class BModelExportPolicy
  extends BAbstractDescriptor
  implements BIAlarmSource, Iterator<Object>, BIRestrictedComponent
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>executionTime</code> property.
   */
  public static final Property executionTime = newProperty(Flags.HIDDEN | Flags.READONLY, new BTimeTrigger(BManualTriggerMode.make()), null);

// -------------------------------------------------------------------------
  
  /**
   * Slot for the <code>alarmOnFailure</code> property.
   */
  public static final Property alarmOnFailure = newProperty(0, true, null);
  
  /**
   * Set to create an alarm when the job fails.
   */
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }
  
  /**
   * Set to create an alarm when the job fails.
   */
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }

// -------------------------------------------------------------------------

  /**
   * Slot for the <code>alarmSourceInfo</code> property.
   */
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  
  /**
   * Alarm source info to used to populate the alarm record.
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  
  /**
   * Alarm source info to used to populate the alarm record.
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

// -------------------------------------------------------------------------

  public static final Property singleJob = newProperty(Flags.HIDDEN | Flags.READONLY, BBoolean.TRUE.getBoolean(), null);
  
  /**
   * If false, allow concurrent jobs with the same configuration. Default value is true.
   */
  public boolean getSingleJob() { return getBoolean(singleJob); }
  
  /**
   * If false, allow concurrent jobs with the same configuration. Default value is true.
   */
  public void setSingleJob(boolean v) { setBoolean(singleJob, v, null); }
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>ackAlarm</code> action.
   */
  public static final Action ackAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);
  
  /**
   * Process an alarm acknowledgement request.
   */
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * @return the runtime type for this object.
   */
  @Override
  public Type getType() { return TYPE; }
  
  /**
   * Generated Niagara type for this class.
   */
  public static final Type TYPE = Sys.loadType(BModelExportPolicy.class);
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private static final Logger log = Logger.getLogger("cloudLink.channel.model.exportPolicy");
  // Static, so one flag is shared by every policy instance. With singleJob set, only one model
  // export job runs at a time across all policies. postExecute claims it, and the end of doExecute
  // or a failed submit releases it.
  protected static final AtomicBoolean jobRunning = new AtomicBoolean(false);
  private static final Lexicon lex = Lexicon.make("cloudLink");
  
  // Built in started(). Before that it is null, and an alarm call on it fails inside the
  // processAlarm helpers, which catch Throwable.
  private AlarmSupport alarmSupport;
  // Set by postExecute and cleared at the end of doExecute. The result handlers read it before it
  // is cleared.
  protected BJob job;
  protected Context context;
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  /**
   * Default constructor for BModelExportPolicy.
   */
  protected BModelExportPolicy() {}
  
////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  @Override
  public void started()
    throws Exception
  {
    super.started();
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());
  }

////////////////////////////////////////////////////////////////
// AbstractDescriptor
////////////////////////////////////////////////////////////////

  @Override
  public void changed(Property property, Context cx)
  {
    // Whenever the component is not running, do not set the status.
    if (!isRunning())
    {
      // Returns before super.changed, so nothing is propagated while the component is not running.
      return;
    }

    super.changed(property, cx);
    // The flag may belong to another policy's job, so this policy's own job is checked for null
    // and liveness before it is cancelled.
    if (property.equals(status) && getStatus().isDisabled() && jobRunning.get())
    {
      BJob job = getJob();
      if (job != null && job.isAlive())
      {
        job.log().message("cloudLink", "model.modelExportJob.canceledByDisabled");
        job.cancel();
      }
    }
  }

  /**
   * This method is invoked by the submitted job when the execute action runs.
   * The following actions will be executed:
   * 1.  Initialize the execution.
   * 2.  Send the model to the channel and wait for the result.
   * 3.  Handle the result.
   * 4.  Do the appropriate cleanup action.
   */
  public void doExecute()
  {
    // The finally block runs even on the early returns below. It releases the flag, clears job and
    // context, and calls cleanup() even if initialize() never ran.
    try
    {
      if (!isRunning())
      {
        return;
      }

      BModelChannel channel = getChannel();
      if (channel == null)
      {
        log.info("Model export policy execution failed model channel not found.");
        return;
      }

      // Process the model
      job.log().message("cloudLink", "model.export.start");
      job.setJobState(BJobState.running);

      // Init execute.
      executeInProgress();
      // Called after executeInProgress and before sendModel, so subclasses can prepare state the
      // send depends on.
      initialize();

      // join blocks the job thread until the send and its handler finish. The finally block
      // therefore runs only after the result has been handled.
      channel.sendModel(this).handle((result, exception) -> {

        // Handle execution finished
        if (exception != null)
        {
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
          handleSuccess(result);
        }
        return null;

      }).join();

    }
    finally
    {
      // With singleJob false, postExecute never set the flag, so it must not clear one set by
      // another job.
      if (getSingleJob())
      {
        jobRunning.getAndSet(false);
      }
      job = null;
      context = null;
      cleanup();
    }

  }

  /**
   * Executed if/when the send model returns an interrupted exception.  Marks the execution
   * failed and the job canceled.
   */
  protected void handleInterruptedException(InterruptedException interExcept)
  {
    // The failure and alarm are recorded before the job is marked canceled.
    executeFail(lex.get("model.export.canceled"));
    job.canceled();
  }

  /**
   * If the model export job fails then handle the execution fail.
   * Log a warning and create an alarm to notify the user.
   */
  protected void handleException(Throwable except)
  {
    log.log(
      Level.WARNING,
      "Unable to process the model: " + except.getMessage(),
      log.isLoggable(Level.FINE) ? except : null);

    // Report fail
    executeFail(ThrowableUtil.dumpToString(except, 1));
    job.failed(except);
  }

  /**
   * The normal execute ok processing steps and log a successful model send.
   */
  protected void handleSuccess(Map<String, Object> resultMap)
  {
    // Report ok.
    executeOk();
    job.log().message("cloudLink", "model.export.finish");

    // Mark the job finished.
    job.success();
  }

  public final BBoolean doAckAlarm(BAlarmRecord r)
  {
    // An exception during the ack counts as not acknowledged.
    BBoolean alarmAck = BBoolean.make(processAlarmAck(alarmSupport, r));
    if (alarmAck.getBoolean())
    {
      // Only UNACKED_ALARM is cleared here. The ALARM bit stays until a later executeOk.
      setStatus(BStatus.make(getStatus(), BStatus.UNACKED_ALARM, false));
    }
    return alarmAck;
  }

////////////////////////////////////////////////////////////////
// Execute
////////////////////////////////////////////////////////////////

  public void updateStatus()
  {
    // Works on a copy of the bits and touches only DISABLED and FAULT. All other status bits carry
    // over.
    int newStatus = getStatus().getBits();

    // First get the current state of the channel
    BModelChannel channel = getChannel();
    // If the policy is not enabled or the channel is disabled, then consider the policy disabled.
    if (!getEnabled() || (channel != null && channel.getStatus().isDisabled()))
    {
      newStatus |= BStatus.DISABLED;
    }
    else
    {
      newStatus &= ~BStatus.DISABLED;
    }

    // Test whether the job failed.
    if (!getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess()))
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      newStatus &= ~BStatus.FAULT;
    }

    // Skips setStatus when nothing changed, which avoids an extra changed() event.
    if (newStatus == getStatus().getBits())
    {
      return;
    }

    setStatus(BStatus.make(newStatus));
  }

  @Override
  public void executeOk()
  {
    // A return to normal is raised only while in alarm. UNACKED_ALARM is left for doAckAlarm.
    if (getStatus().isAlarm())
    {
      processAlarmNormal(alarmSupport);
      setStatus(BStatus.make(getStatus(), BStatus.ALARM, false));
    }

    super.executeOk();
  }

  @Override
  public final void executeFail(String reason)
  {
    // If the execute failed then alarm.
    if (getAlarmOnFailure() && !getStatus().isAlarm())
    {
      // Report a fail
      if (reason == null)
      {
        // A null reason becomes "" for both the alarm text and super.executeFail.
        reason = "";
      }

      // ALARM is set below even if alarm generation threw, because the helper swallows the error.
      boolean ackRequired = processAlarmOffnormal(alarmSupport, getAlarmSourceInfo(), reason);

      int newStatus = getStatus().getBits();

      // Set status to alarm and optionally set needs ack.
      newStatus |= BStatus.ALARM;
      if (ackRequired)
      {
        newStatus |= BStatus.UNACKED_ALARM;
      }

      setStatus(BStatus.make(newStatus));
    }

    super.executeFail(reason);
  }

  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // getAndSet atomically checks and claims the flag, so two concurrent requests cannot both
    // start. The losing caller only records a failure.
    if (getSingleJob() && jobRunning.getAndSet(true))
    {
      String msg = "Unable to start model processing. A model job is already in progress.";
      log.warning(msg);
      executeFail(msg);
      return null;
    }

    // Always returns null. The work completes in the submitted job, not through a future.
    try
    {
      // Record the context
      context = cx;

      // Create and submit the model export job
      job = makeJob(new Invocation(this, action, arg, cx));
      job.submit(cx);
      log.fine("Model export job started");
    }
    catch (Exception ex)
    {
      String msg = "Unable to start model processing. An error occurred while submitting the job.";
      log.log(
        Level.WARNING,
        msg,
        log.isLoggable(Level.FINE) ? ex : null);

      // Cleanup fault
      if (getSingleJob())
      {
        jobRunning.getAndSet(false);
      }
      job = null;
      context = null;

      executeFail(msg);
    }

    return null;
  }

  /**
   * Create a BRunnableNamedJob to run the job.
   */
  protected BJob makeJob(Invocation invocation)
  {
    BRunnableNamedJob namedJob = new BRunnableNamedJob(invocation, 1);
    namedJob.setJobName(lex.get("model.modelExportJob.name"));
    return namedJob;
  }

////////////////////////////////////////////////////////////////
// AlarmSupport
////////////////////////////////////////////////////////////////

  static void processAlarmNormal(AlarmSupport support)
  {
    try
    {
      support.toNormal(null);
    }
    catch (Throwable ex)
    {
      log.log(
        Level.WARNING,
        "Cannot process Normal alarm: " + ex.getMessage(),
        log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  // Never throws. If it fails before the alarm is raised, it returns false.
  public static boolean processAlarmOffnormal(
    AlarmSupport support,
    BAlarmSourceInfo info,
    String reason)
  {
    boolean ackRequired = false;
    try
    {
      boolean required = support.isAckRequired(BSourceState.offnormal);
      BFacets alarmData = info.makeAlarmData(BSourceState.offnormal);
      // Appends the reason on a new line. For example, msgText "Export failed" with reason
      // "timeout" gives "Export failed\ntimeout". An absent msgText gives "\ntimeout".
      String msgText = alarmData.gets("msgText", "");
      alarmData = BFacets.make(alarmData, "msgText", BString.make(msgText + '\n' + reason));
      support.newOffnormalAlarm(alarmData);
      ackRequired = required;
    }
    catch (Throwable ex)
    {
      log.log(
        Level.WARNING,
        "Cannot process off normal alarm: " + ex.getMessage(),
        log.isLoggable(Level.FINE) ? ex : null);
    }

    return ackRequired;
  }

  static boolean processAlarmAck(AlarmSupport support, BAlarmRecord r)
  {
    try
    {
      return support.ackAlarm(r);
    }
    catch (Throwable ex)
    {
      log.log(
        Level.WARNING,
        "Cannot process alarm ack: " + ex.getMessage(),
        log.isLoggable(Level.FINE) ? ex : null);

      return false;
    }
  }

  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    // The source name is assembled from ancestor display names through BFormat keys.
    asi.setSourceName(BFormat.make("CloudLink %parent.parent.parent.displayName% %parent.displayName%"));
    return asi;
  }

////////////////////////////////////////////////////////////////
// BIRestrictedComponent
////////////////////////////////////////////////////////////////

  @Override
  public final boolean isParentLegal(BComponent parent) { return parent instanceof BModelExportPolicyContainer; }

  /**
   * @return the parent policy container.
   */
  public final BModelExportPolicyContainer getPolicyContainer()
  {
    // Null when unparented. Once mounted, isParentLegal guarantees the cast.
    return (BModelExportPolicyContainer)getParent();
  }

////////////////////////////////////////////////////////////////
// Other
////////////////////////////////////////////////////////////////

  @Override
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    CloudLinkUtils.checkParentForDuplicates(parent, this, BModelExportPolicyContainer.TYPE, false, cx);
  }

////////////////////////////////////////////////////////////////
// Abstract Methods
////////////////////////////////////////////////////////////////

  abstract public Predicate<BComponent> getComponentTypeIncludedInModel();

  abstract public Predicate<Relation> getRelationTypeIncludeInModel();

  // Called from doExecute before the model is sent, and only when the component is running and a
  // channel was found.
  abstract protected void initialize();

  // Called exactly once at the end of every doExecute, including early returns.
  abstract protected void cleanup();

////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////

  protected BModelChannel getChannel()
  {
    // Walks up to the nearest BModelChannel ancestor. Returns null if there is none, for example
    // when unmounted.
    BComplex parent = getParent();
    while (parent != null)
    {
      if (parent instanceof BModelChannel)
      {
        break;
      }
      parent = parent.getParent();
    }

    return (BModelChannel)parent;
  }

  public BJob getJob()
  {
    return job;
  }

  public Context getContext()
  {
    return context;
  }

  public void setContext(Context context)
  {
    this.context = context;
  }

}
