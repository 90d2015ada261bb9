// Stand-in for the host framework (javax.baja.sys): the station clock and its timers, which
// invoke a component's action when they are due.
package javax.baja.sys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Clock
{
  private Clock() {}

  public static long ticks() { return System.nanoTime() / 1000000L; }
  public static long millis() { return System.currentTimeMillis(); }
  public static BAbsTime time() { return BAbsTime.now(); }

  public static Ticket schedule(BComponent c, BRelTime delay, Action action, BValue arg)
  {
    return schedule(c, delay.getMillis(), 0, action, arg);
  }

  public static Ticket schedule(BComponent c, BAbsTime when, Action action, BValue arg)
  {
    return schedule(c, when.getMillis() - System.currentTimeMillis(), 0, action, arg);
  }

  public static Ticket schedulePeriodically(BComponent c, BRelTime period, Action action, BValue arg)
  {
    return schedule(c, period.getMillis(), period.getMillis(), action, arg);
  }

  private static Ticket schedule(BComponent c, long delay, long period, Action action, BValue arg)
  {
    Ticket t = new Ticket();
    Runnable r = () -> {
      if (period == 0) t.expired = true;
      try
      {
        c.invoke(action, arg, null);
      }
      catch (RuntimeException e)
      {
        log.log(Level.SEVERE, "Timer action " + action + " failed", e);
      }
    };
    t.future = period == 0
      ? timers.schedule(r, Math.max(0, delay), TimeUnit.MILLISECONDS)
      : timers.scheduleAtFixedRate(r, Math.max(0, delay), period, TimeUnit.MILLISECONDS);
    return t;
  }

  public static final class Ticket
  {
    Ticket() {}

    public void cancel()
    {
      expired = true;
      if (future != null) future.cancel(false);
    }

    public boolean isExpired() { return expired || (future != null && future.isDone()); }

    private volatile ScheduledFuture<?> future;
    private volatile boolean expired;
  }

  private static final Logger log = Logger.getLogger("sys.clock");
  private static final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2, r -> {
    Thread t = new Thread(r, "Station:Clock");
    t.setDaemon(true);
    return t;
  });
}
