// Stand-in for the host framework (javax.baja.event): a component under the event service that
// receives each event the service handles.
package javax.baja.event;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BEventRecipient
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEventRecipient.class);

  /** Takes one event handed on by the event service. */
  public abstract void eventReceived(BEvent event);
}
