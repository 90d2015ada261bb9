// Stand-in for the host framework (javax.baja.history.ext): a history extension that takes a
// record whenever the point's out value or status changes.
package javax.baja.history.ext;

import javax.baja.control.BControlPoint;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCovHistoryExt
  extends BHistoryExt
{
  public BCovHistoryExt() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCovHistoryExt.class);

  @Override
  public void started() throws Exception
  {
    super.started();
    point = getParentPoint();
    if (point != null) subscriber.subscribe(point);
  }

  @Override
  public void stopped() throws Exception
  {
    if (point != null) subscriber.unsubscribe(point);
    point = null;
  }

  private void outChanged(BComponentEvent e)
  {
    if (e.getId() != BComponentEvent.PROPERTY_CHANGED || !"out".equals(e.getSlot().getName())) return;
    BControlPoint p = point;
    if (p == null) return;
    BHistoryRecord last = getLastRecord();
    if (last instanceof BTrendRecord)
    {
      BTrendRecord r = (BTrendRecord)last;
      BStatusValue out = p.getOutStatusValue();
      // A record is skipped only when the status and the value's text both match the last record
      // exactly; no change tolerance applies, unlike the framework's numeric change-of-value
      // extension.
      if (r.getStatus().equals(out.getStatus())
        && String.valueOf(r.get(r.getValueProperty())).equals(String.valueOf(out.getValueValue()))) return;
    }
    takeRecord();
  }

  private volatile BControlPoint point;
  private final Subscriber subscriber = Subscriber.make(this::outChanged);
}
