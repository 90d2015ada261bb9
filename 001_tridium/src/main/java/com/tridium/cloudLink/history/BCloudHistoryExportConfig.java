/*
 * Holds a list of history ids and exports them to the cloud through the histories channel two
 * levels up. Calls to execute are queued on the parent container's work queue, so doExecute runs
 * on that worker. doExecute sends the ids, waits for the result and records the outcome through
 * executeOk or executeFail. Those two methods update the last-success and last-failure times and
 * the fault cause, raise or clear a failure alarm through the AlarmSupport built in started, and
 * end with updateStatus. updateStatus recomputes only the DISABLED and FAULT bits. The alarm
 * methods use that AlarmSupport, so started must run before them.
 */
package com.tridium.cloudLink.history;

import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.channel.BIHistoryChannelConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.category.BCategoryMask;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.history.BHistoryId;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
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
import javax.baja.sys.BVector;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * A configuration for exporting a collection of histories to the cloud.
 * Notes:
 * 1) to trigger export function, execute should be called from engine or frontend.
 * 2) to configure export timing, link any trigger to execute.
 */
@NiagaraType
@NiagaraProperty(
  name = "historyIds",
  type = "BVector",
  defaultValue = "new BVector()",
  flags = Flags.READONLY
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
  flags = Flags.HIDDEN,
  parameterType = "BAlarmRecord", 
  defaultValue = "new BAlarmRecord()",
  returnType = "BBoolean"
)
public class BCloudHistoryExportConfig extends BAbstractDescriptor implements BIAlarmSource
{
  /*- Generated ----------------------------------------------------------------------------------------------------------*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Slot for the {@code historyIds} property. */
  @SuppressWarnings("all")
  public static final Property historyIds = newProperty(Flags.READONLY, new BVector(), null);
  
  /**
   * Get the {@code historyIds} property.
   * @see #historyIds
   */
  @SuppressWarnings("all")
  public BVector getHistoryIds() { return (BVector)get(historyIds); }
  
  /**
   * Set the {@code historyIds} property.
   * @see #historyIds
   */
  @SuppressWarnings("all")
  public void setHistoryIds(BVector v) { set(historyIds, v, null); }
  
  //------------------------------------------------------------------------
  
  /** Slot for the {@code alarmOnFailure} property. */
  @SuppressWarnings("all")
  public static final Property alarmOnFailure = newProperty(0, true, null);
  
  /**
   * Get the {@code alarmOnFailure} property.
   * @see #alarmOnFailure
   */
  @SuppressWarnings("all")
  public boolean getAlarmOnFailure() { return getBoolean(alarmOnFailure); }
  
  /**
   * Set the {@code alarmOnFailure} property.
   * @see #alarmOnFailure
   */
  @SuppressWarnings("all")
  public void setAlarmOnFailure(boolean v) { setBoolean(alarmOnFailure, v, null); }
  
  //------------------------------------------------------------------------
  
  /** Slot for the {@code alarmSourceInfo} property. */
  @SuppressWarnings("all")
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  
  /**
   * Get the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  @SuppressWarnings("all")
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  
  /**
   * Set the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  @SuppressWarnings("all")
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }
  
  //------------------------------------------------------------------------
  
  /** Slot for the {@code ackAlarm} action. */
  @SuppressWarnings("all")
  public static final Action ackAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);
  
  /** Invoke the {@code ackAlarm} action. */
  @SuppressWarnings("all")
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }
  
  //------------------------------------------------------------------------
  
  @Override
  @SuppressWarnings("all")
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudHistoryExportConfig.class);

  /* ------------ END BAJA AUTO GENERATED CODE -------------- */
//@formatter:on
 
  /** Only legal under a BCloudHistoryExportConfigContainer */
  @Override
  public final boolean isParentLegal(BComponent parent) { return parent instanceof BCloudHistoryExportConfigContainer; }
  
  /**
   * Builds the AlarmSupport from the current alarmSourceInfo value; until this runs the
   * alarmSupport field is null.
   */
  @Override
  public void started()
  {
    // setup alarm support for export failure alarms
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo()); 
  }

  /**
   * Notifies the histories channel when this export config gets enabled.
   */
  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    
    // While the component is not running, for example while its properties are first set, the
    // enabled check below is skipped and no channel is notified.
    if (!isRunning()) {
      return;
    }
    // Notifies only when the enabled slot itself changed to true and the status does not carry the
    // DISABLED bit at this moment.
    if (property.equals(enabled) && getEnabled() && !getStatus().isDisabled()) {
      getHistoriesChannel().ifPresent(h -> h.notifyExportConfigEnabled());
    }
  }

  @Override
  public final BCategoryMask getCategoryMask()
  {
    // When a parent exists, its category mask is used, so every config under one container shares
    // that container's categories.
    return getParent() == null ? super.getCategoryMask() : getParent().asComponent().getCategoryMask();
  }

  @Override
  public final BCategoryMask getAppliedCategoryMask()
  {
    return getParent() == null ? super.getAppliedCategoryMask() : getParent().asComponent().getAppliedCategoryMask();
  }

  /**
   * The {@code updateStatus} method is used internally to keep the status.
   * A disabled (i.e. export configuration disabled or exporting channel disabled) exporter is
   * marked disabled so it can be detected that it is unoperational.
   * When there's last failure and it is after last success it marks fault in status, which
   * gives indication that exporting ended with error.
   */
  public void updateStatus()
  {
    // Starts from the current bits so that ALARM and UNACKED_ALARM survive; only DISABLED and
    // FAULT are recomputed below.
    int newStatus = getStatus().getBits();

    Optional<BHistoriesChannel> channelOpt = getHistoriesChannel();
    // A missing channel counts as not disabled (orElse false), so an enabled config with no
    // channel grandparent is cleared of DISABLED.
    if (getEnabled() && !channelOpt.map(c -> c.getStatus().isDisabled()).orElse(false)) {
      newStatus &= ~BStatus.DISABLED;
    } else {
      newStatus |= BStatus.DISABLED;
    }
    // Example: lastFailure 10:05 and lastSuccess 10:00 sets FAULT; a success at 10:10 clears it. A
    // null lastFailure never sets FAULT.
    if (!getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess())) {
      newStatus |= BStatus.FAULT;
    } else {
      newStatus &= ~BStatus.FAULT;
    }
    // Returns early when the bits are unchanged, so no property change is fired.
    if (newStatus == getStatus().getBits()) {
      return;
    }
    setStatus(BStatus.make(newStatus));
  }

  /**
   * The cast relies on isParentLegal allowing only the container as parent; the invocation runs
   * later on the container's worker, and the caller gets no future back.
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    ((BCloudHistoryExportConfigContainer)getParent().as(BCloudHistoryExportConfigContainer.class)).asyncWorkQueue.enqueue(new Invocation(this, action, arg, cx));
    return null;
  }

  @Override
  public void doExecute()
  {
    // if station/channel is down, skip execution
    try {
      // A run that is skipped here or in either check below returns to idle without touching
      // lastSuccess, lastFailure or the alarm.
      if (!isRunning()) {
        setState(BDescriptorState.idle);
        return;
      }
      Optional<BHistoriesChannel> optChannel = getHistoriesChannel();
      // A missing channel counts as onboarding (orElse true), so a config with no channel is
      // skipped here and never reaches get() below.
      if (optChannel.map((h) -> ((BIHistoryChannelConfig)h.getChannelConfig().as(BIHistoryChannelConfig.class)).getOnboarding()).orElse(true)) {
        log.info(() -> String.format("Skipping export of policy %s because history channel is in onboarding mode.", getPropertyInParent().getName()));
        setState(BDescriptorState.idle);
        return;
      }
      // A missing channel also counts as paused.
      if (optChannel.map((h) -> h.getPaused()).orElse(true)) {
        log.info(() -> String.format("Skipping export of policy %s because history channel is not in proper state.", getPropertyInParent().getName()));
        setState(BDescriptorState.idle);
        return;
      }

      // Marked in progress only after every skip check has passed; each path below ends in
      // executeOk or executeFail, which set the state back to idle.
      executeInProgress();

      // The level check avoids building the message string when FINE is off.
      if (BCloudHistoryExportConfigContainer.LOGGER.isLoggable(Level.FINE)) {
        BCloudHistoryExportConfigContainer.LOGGER.fine("doExecute on "+getName());
      }

      // The id set is copied into a list because that is what sendHistories takes.
      ArrayList<BHistoryId> historyList = new ArrayList<>(getHistoryIdSet());
      // Blocks this worker thread for up to 10 minutes; any exception from the send or the wait
      // falls into the catch blocks and is recorded as a failure.
      int response = optChannel.get().sendHistories(historyList).get( 10, TimeUnit.MINUTES);
      // Zero or a positive response counts as success; any negative value is a failure.
      if(response >= 0) {
        executeOk();
      } else {
        executeFail("Records not stored in the cloud");
      }
    }
    catch (CompletionException e) {
      // A CompletionException is both recorded and logged as a warning; other exceptions are only
      // recorded.
      executeFail("Exception while sending history ids: " +e.getMessage());
      BCloudHistoryExportConfigContainer.LOGGER.warning("Exception while sending history ids: "+e.getMessage());
    }
    catch( Exception e ) {
      executeFail("Exception while sending history ids: " +e.getMessage());
    }
  }

  /**
   * Returns the set of history ids configured for export.
   */
  public Set<BHistoryId> getHistoryIdSet()
  {
    // The HashSet drops equal ids and does not keep the vector's order.
    return new HashSet<BHistoryId>(Arrays.asList(getHistoryIds().getChildren(BHistoryId.class)));
  }

  @Override
  public void executeOk()
  {
    // Clears the cause left by an earlier failure.
    setFaultCause("");
    setLastSuccess(Clock.time());
    setState(BDescriptorState.idle);
    // Clears an alarm raised by executeFail; UNACKED_ALARM stays set until doAckAlarm succeeds.
    if(getStatus().isAlarm()) {
      processAlarmNormal(alarmSupport);
      setStatus(BStatus.make(getStatus(), BStatus.ALARM, false));
    }
    // Runs last, after lastSuccess is set: a failure at 10:00 followed by this success at 10:15
    // clears FAULT.
    updateStatus();
  }

  @Override
  public final void executeFail(String reason)
  {
    // A null reason becomes empty so that the fault cause and the alarm text always get a string.
    if (reason == null) {
      reason = "";
    }
    setLastFailure(Clock.time());
    setFaultCause(reason);
    setState(BDescriptorState.idle);
    // Only one offnormal alarm is raised per run of failures: while ALARM is set, later failures
    // update only the time and the cause, until executeOk clears it.
    if(getAlarmOnFailure()&& !getStatus().isAlarm()) {
      // Returns false if raising the alarm threw, and then UNACKED_ALARM is not set.
      boolean ackRequired = processAlarmOffnormal(alarmSupport, getAlarmSourceInfo(), reason);
      int newStatus = getStatus().getBits();
      newStatus |= BStatus.ALARM;
      if(ackRequired) {
        newStatus |= BStatus.UNACKED_ALARM;
      }
      setStatus(BStatus.make(newStatus));
    }
    // Sets FAULT, since lastFailure is now later than lastSuccess.
    updateStatus();
  }
  
  /**
   * Exceptions are logged, not thrown, so executeOk goes on to clear the ALARM bit; the stack
   * trace is logged only at FINE.
   */
  static void processAlarmNormal(AlarmSupport support)
  {
    try {
      support.toNormal(null);
    }
    catch (Exception ex) {
      log.log(Level.WARNING, "Cannot process normal alarm:"+ex.getLocalizedMessage(), (log.isLoggable(Level.FINE) ? ex : null));
    }
  }
  
  static boolean processAlarmOffnormal(AlarmSupport support, BAlarmSourceInfo info, String reason)
  {
    boolean ackRequired = false;
    try {
      // If newOffnormalAlarm throws, false is returned and the caller marks no UNACKED_ALARM.
      boolean required = support.isAckRequired(BSourceState.offnormal);
      BFacets alarmData = info.makeAlarmData(BSourceState.offnormal);
      String msgText = alarmData.gets("msgText", "");
      // Appends the failure reason on its own line: msgText "A" with reason "B" gives "A\nB", and
      // with no msgText it gives "\nB".
      alarmData = BFacets.make(alarmData, "msgText", BString.make(msgText + '\n' + reason));
      support.newOffnormalAlarm(alarmData);
      ackRequired = required;
    }
    catch (Exception ex) {
      // A failure is logged the same way as in processAlarmNormal and leaves ackRequired false.
      log.log(Level.WARNING, "Cannot process off normal alarm:"+ex.getLocalizedMessage(), (log.isLoggable(Level.FINE) ? ex : null));
    }
    return ackRequired;
  }
  
  /**
   * Clears UNACKED_ALARM only when the ack succeeded; the ALARM bit is left for executeOk to
   * clear.
   */
  public final BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    BBoolean alarmAck = BBoolean.make(processAlarmAck(alarmSupport, ackRequest));
    if (alarmAck.getBoolean()) {
      setStatus(BStatus.make(getStatus(), BStatus.UNACKED_ALARM, false));
    }
    return alarmAck;
  }
  
  static boolean processAlarmAck(AlarmSupport support, BAlarmRecord ackRequest)
  {
    // An exception during the ack is logged and turned into false.
    try {
      return support.ackAlarm(ackRequest);
    }
    catch (Exception ex) {
      log.log(Level.WARNING, "Cannot process off alarm ack:"+ex.getLocalizedMessage(), (log.isLoggable(Level.FINE) ? ex : null));
    }
    return false;
  }
 
  /**
   * Returns parent BHistoriesChannel
   */
  public Optional<BHistoriesChannel> getHistoriesChannel()
  {
    // Walks up two levels, from config to container to channel; it returns empty when there is no
    // parent or when the grandparent is some other type.
    BComplex channel = getParent();
    if (channel != null) {
      channel = channel.getParent();
      if (channel instanceof BHistoriesChannel) {
        return Optional.of((BHistoriesChannel)channel);
      }
    }
    return Optional.empty();
  }
  
  /**
   * Add historyId to exporter.
   */
  public void addHistoryId(BHistoryId historyId)
  {
    // The escaped string form of the id is used as the child slot name, so ids whose text contains
    // characters not allowed in slot names can still be stored.
    getHistoryIds().add(SlotPath.escape(historyId.toString()), historyId);
  }
  
  /**
   * Add list of historyIds to exporter.
   */
  public void addHistoryIds(List<BHistoryId> historyIds)
  {
    for(BHistoryId historyId : historyIds) {
      // Each id goes through addHistoryId, in list order.
      addHistoryId(historyId);
    }
  }
  
  /**
   * Inits default AlarmSourceInfo for alarmSourceInfo property
   */
  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    // Built once, as the default value of the alarmSourceInfo property; the failure and success
    // texts are lexicon lookups in the cloudLink module.
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setSourceName(BFormat.make("CloudLink %parent.parent.parent.displayName% %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(cloudLink:history.export.failure)%"));
    asi.setToNormalText(BFormat.make("%lexicon(cloudLink:history.export.success)%"));
    return asi;
  }
  
  /* ------------ Fields -------------- */ 

  protected static final Logger log = Logger.getLogger("cloudLink.channel.history");

  /**
   * Null until started runs; used by executeOk, executeFail and doAckAlarm.
   */
  private AlarmSupport alarmSupport;
  
}
