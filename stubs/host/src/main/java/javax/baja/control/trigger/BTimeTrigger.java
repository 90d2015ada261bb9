// Stand-in for the host framework (javax.baja.control.trigger): fires its fireTrigger topic on the
// schedule of its trigger mode while it is running (timed with the station Clock).
package javax.baja.control.trigger;

import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class BTimeTrigger
  extends BComponent
{
  public static final Property triggerMode = newProperty(0, new BManualTriggerMode(), null);
  public BTriggerMode getTriggerMode() { return (BTriggerMode)get(triggerMode); }
  public void setTriggerMode(BTriggerMode v) { set(triggerMode, v, null); }

  public static final Property lastTrigger = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getLastTrigger() { return (BAbsTime)get(lastTrigger); }

  public static final Property nextTrigger = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.END_OF_TIME, null);
  public BAbsTime getNextTrigger() { return (BAbsTime)get(nextTrigger); }

  /** Run by the clock when the next trigger time is reached. */
  public static final Action timerExpired = newAction(Flags.HIDDEN, null);

  public static final Topic fireTrigger = newTopic(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeTrigger.class);

  public BTimeTrigger() {}

  public BTimeTrigger(BTriggerMode mode) { setTriggerMode(mode); }

  @Override
  public void started() throws Exception
  {
    super.started();
    schedule();
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    cancel();
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p.getName().equals("triggerMode")) schedule();
  }

  public void doTimerExpired()
  {
    if (!isRunning()) return;
    BAbsTime now = BAbsTime.now();
    set(lastTrigger, now, null);
    log.fine(() -> "Trigger fired: " + getSlotPath());
    fire(fireTrigger, now, null);
    schedule();
  }

  private synchronized void schedule()
  {
    cancel();
    BAbsTime next = getTriggerMode().getNextTrigger(BAbsTime.now());
    set(nextTrigger, next, null);
    if (isRunning() && !next.equals(BAbsTime.END_OF_TIME)) ticket = Clock.schedule(this, next, timerExpired, null);
  }

  private synchronized void cancel()
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  private static final Logger log = Logger.getLogger("control.trigger");
  private Clock.Ticket ticket;
}
