// Stand-in for the host framework (javax.baja.history.ext): a history extension that takes a
// record of the point every interval.
package javax.baja.history.ext;

import javax.baja.sys.Action;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BIntervalHistoryExt
  extends BHistoryExt
{
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(15), null);
  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public void setInterval(BRelTime v) { set(interval, v, null); }

  public static final Action collect = newAction(Flags.HIDDEN, null);
  public void collect() { invoke(collect, null, null); }

  public BIntervalHistoryExt() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalHistoryExt.class);

  public void doCollect() { takeRecord(); }

  @Override
  public void started() throws Exception
  {
    super.started();
    schedule();
  }

  @Override
  public void stopped() throws Exception
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (interval.equals(p) && isRunning()) schedule();
  }

  private void schedule()
  {
    if (ticket != null) ticket.cancel();
    ticket = getInterval().getMillis() > 0 ? Clock.schedulePeriodically(this, getInterval(), collect, null) : null;
  }

  private volatile Clock.Ticket ticket;
}
