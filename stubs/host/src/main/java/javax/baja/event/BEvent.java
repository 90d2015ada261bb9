// Stand-in for the host framework (javax.baja.event): an event of the station: when, its uuid,
// its source and a value.
package javax.baja.event;

import java.util.UUID;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BEvent
  extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public static final Property uuid = newProperty(0, BUuid.make("00000000-0000-0000-0000-000000000000"), null);
  public static final Property source = newProperty(0, BOrdList.make(new BOrd[0]), null);
  public static final Property value = newProperty(0, BString.make(""), null);

  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }
  public BUuid getUuid() { return (BUuid)get(uuid); }
  public void setUuid(BUuid v) { set(uuid, v, null); }
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }
  public BValue getValue() { return get(value); }
  public void setValue(BValue v) { set(value, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEvent.class);

  public BEvent() {}

  /** A new event of a source ord with a value, stamped now with a new uuid. */
  public BEvent(BOrd source, BValue value)
  {
    setTimestamp(BAbsTime.now());
    setUuid(BUuid.make(UUID.randomUUID().toString()));
    setSource(BOrdList.make(new BOrd[] { source }));
    setValue(value);
  }
}
