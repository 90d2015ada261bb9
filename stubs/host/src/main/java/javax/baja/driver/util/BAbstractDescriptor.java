// Stand-in for the host framework (javax.baja.driver.util): a component that executes a piece of
// work (an export, an import, ...) when its execute action is invoked or its executionTime trigger
// fires (while enabled). Execute is posted through postExecute; doExecute does the work and
// reports executeInProgress / executeOk / executeFail, which keep state, times, fault cause and
// status.
package javax.baja.driver.util;

import java.util.logging.Logger;

import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

public abstract class BAbstractDescriptor
  extends BComponent
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property state = newProperty(Flags.READONLY | Flags.TRANSIENT, BDescriptorState.idle, null);
  public BDescriptorState getState() { return (BDescriptorState)get(state); }
  public void setState(BDescriptorState v) { set(state, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property executionTime = newProperty(0, new BTimeTrigger(BManualTriggerMode.make()), null);
  public BTimeTrigger getExecutionTime() { return (BTimeTrigger)get(executionTime); }
  public void setExecutionTime(BTimeTrigger v) { set(executionTime, v, null); }

  public static final Property lastAttempt = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastAttempt() { return (BAbsTime)get(lastAttempt); }
  public void setLastAttempt(BAbsTime v) { set(lastAttempt, v, null); }

  public static final Property lastSuccess = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastSuccess() { return (BAbsTime)get(lastSuccess); }
  public void setLastSuccess(BAbsTime v) { set(lastSuccess, v, null); }

  public static final Property lastFailure = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastFailure() { return (BAbsTime)get(lastFailure); }
  public void setLastFailure(BAbsTime v) { set(lastFailure, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Action execute = newAction(Flags.ASYNC, null);
  public void execute() { invoke(execute, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractDescriptor.class);

  public BAbstractDescriptor() {}

  // region Lifecycle

  @Override
  public Object fw(int op, Object a, Object b, Object c, Object d)
  {
    Object r = super.fw(op, a, b, c, d);
    if (op == 11)
    {
      updateStatus();
      watchTrigger();
    }
    else if (op == 12)
    {
      unwatchTrigger();
    }
    return r;
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (!isRunning()) return;
    if (p.getName().equals("enabled")) updateStatus();
    else if (p.getName().equals("executionTime")) watchTrigger();
  }

  /** The executionTime trigger's fireTrigger runs execute while this descriptor is enabled. */
  private synchronized void watchTrigger()
  {
    if (watched == getExecutionTime()) return;
    unwatchTrigger();
    watched = getExecutionTime();
    triggerWatcher.subscribe(watched);
  }

  private synchronized void unwatchTrigger()
  {
    if (watched != null) triggerWatcher.unsubscribe(watched);
    watched = null;
  }

  private void triggerFired(BComponentEvent e)
  {
    if (e.getId() != BComponentEvent.TOPIC_FIRED || !"fireTrigger".equals(e.getSlot().getName())) return;
    if (!isRunning() || !getEnabled() || isUnoperational()) return;
    log.fine(() -> "Execution time reached: " + getSlotPath());
    execute();
  }

  // endregion

  // region Execution

  /** Execute is posted through postExecute; other asynchronous actions post as usual. */
  @Override
  public IFuture post(Action action, BValue arg, Context cx)
  {
    if (action != null && "execute".equals(action.getName())) return postExecute(action, arg, cx);
    return super.post(action, arg, cx);
  }

  /** Queues execute; by default it runs doExecute on the station's action threads. */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    setState(BDescriptorState.pending);
    return super.post(action, arg, cx);
  }

  /** Does the descriptor's work; subclasses override it. */
  public void doExecute() {}

  public void executeInProgress()
  {
    setState(BDescriptorState.inProgress);
    setLastAttempt(Clock.time());
  }

  public void executeOk()
  {
    setLastSuccess(Clock.time());
    setFaultCause("");
    setState(BDescriptorState.idle);
    updateStatus();
  }

  public void executeFail(String reason)
  {
    setLastFailure(Clock.time());
    setFaultCause(reason == null ? "" : reason);
    setState(BDescriptorState.idle);
    updateStatus();
  }

  public void executeFail(Throwable cause)
  {
    executeFail(String.valueOf(cause));
  }

  /** Disabled while not enabled; fault while the last failure is newer than the last success. */
  public void updateStatus()
  {
    int bits = getStatus().getBits();
    bits = getEnabled() ? bits & ~BStatus.DISABLED : bits | BStatus.DISABLED;
    boolean fault = !getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess());
    bits = fault ? bits | BStatus.FAULT : bits & ~BStatus.FAULT;
    if (bits != getStatus().getBits()) setStatus(BStatus.make(bits));
  }

  public boolean isFault() { return getStatus().isFault(); }

  /** Disabled or down: not able to execute at all. */
  public boolean isUnoperational() { return getStatus().isDisabled() || getStatus().isDown(); }

  // endregion

  private static final Logger log = Logger.getLogger("driver.descriptor");
  private final Subscriber triggerWatcher = Subscriber.make(this::triggerFired);
  private BTimeTrigger watched;
}
