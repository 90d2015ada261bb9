// Stand-in for the host framework (javax.baja.sys): the root component of a station; it hands
// out the components' handles.
package javax.baja.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BStation
  extends BComponent
{
  public static final Property stationName = newProperty(0, "station", null);

  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }
  public String getStationDisplayName(Context cx) { return getStationName(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStation.class);

  /** Saves the station (config.bog in its home). */
  public void save() { com.tridium.sys.station.Station.saveSync(); }

  String register(BComponent c)
  {
    String h = c.handle != null && !byHandle.containsKey(c.handle) ? c.handle : Long.toHexString(nextHandle.incrementAndGet());
    byHandle.put(h, c);
    return h;
  }

  void unregister(BComponent c)
  {
    if (c.handle != null) byHandle.remove(c.handle, c);
  }

  /** The mounted component with a handle, or null. */
  public BComponent getComponentByHandle(String handle)
  {
    return byHandle.get(handle);
  }

  private final Map<String, BComponent> byHandle = new ConcurrentHashMap<>();
  private final AtomicLong nextHandle = new AtomicLong();
}
