// Stand-in for the host framework (javax.baja.util): an action invocation on a component, to be
// run later (by a worker or a job). Equal when target, action and argument are the same.
package javax.baja.util;

import java.util.Objects;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class Invocation
  implements Runnable
{
  public Invocation(BComponent target, Action action, BValue arg, Context cx)
  {
    this.target = target;
    this.action = action;
    this.arg = arg;
    this.cx = cx;
  }

  public BComponent getTarget() { return target; }
  public Action getAction() { return action; }
  public BValue getArgument() { return arg; }
  public Context getContext() { return cx; }

  /** Runs the action's method on the target, on the calling thread. */
  @Override
  public void run()
  {
    target.doInvoke(action, arg, cx);
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Invocation)) return false;
    Invocation i = (Invocation)o;
    return i.target == target && Objects.equals(i.action, action)
      && (arg == null ? i.arg == null : arg.equivalent(i.arg));
  }

  @Override
  public int hashCode() { return System.identityHashCode(target) * 31 + Objects.hashCode(action); }

  @Override
  public String toString() { return target.getSlotPath() + "." + action; }

  private final BComponent target;
  private final Action action;
  private final BValue arg;
  private final Context cx;
}
