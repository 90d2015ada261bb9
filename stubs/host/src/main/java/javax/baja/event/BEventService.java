// Stand-in for the host framework (javax.baja.event): the event service. Its postEvent action
// hands each event to every running recipient under the service.
package javax.baja.event;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BEventService
  extends BAbstractService
{
  public static final Action postEvent = newAction(0, new BEvent(), null);

  public void postEvent(BEvent v) { invoke(postEvent, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEventService.class);

  public BEventService() {}

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /** Hands the event (stamped now if it has no time) to each running recipient. */
  public void doPostEvent(BEvent event)
  {
    if (event.getTimestamp().isNull())
    {
      event = (BEvent)event.newCopy();
      event.setTimestamp(BAbsTime.now());
      event.setUuid(BUuid.make(UUID.randomUUID().toString()));
    }
    for (BEventRecipient r : getChildren(BEventRecipient.class))
    {
      if (!r.isRunning()) continue;
      try
      {
        r.eventReceived((BEvent)event.newCopy());
      }
      catch (RuntimeException e)
      {
        log.log(Level.WARNING, "Event recipient " + r.getName() + " failed", e);
      }
    }
  }

  private static final Logger log = Logger.getLogger("event");
}
