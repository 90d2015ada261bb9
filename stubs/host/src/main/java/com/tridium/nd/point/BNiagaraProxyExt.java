// Stand-in for the host framework (com.tridium.nd.point): the proxy extension of a point of a
// remote station: pointId is the remote point's ord in that station (this station's device subtree,
// see BNiagaraStation.resolveRemote). Remote tags are read from the remote point and, when the
// network persists fetched tags, kept as direct tags of the proxy point.
package com.tridium.nd.point;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.point.BProxyExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

public class BNiagaraProxyExt
  extends BProxyExt
{
  /** The remote point's ord in the remote station, e.g. "slot:/points/Temp" or "h:1a". */
  public static final Property pointId = newProperty(0, "", null);
  public String getPointId() { return getString(pointId); }
  public void setPointId(String v) { setString(pointId, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraProxyExt.class);

  /** The tag ids to fetch from the remote point, separated by ';' (the network's setting). */
  public String tagsToFetch()
  {
    BNiagaraNetwork net = network();
    return net == null ? "" : net.getTagsToFetch();
  }

  /** Reads the given tags of the remote point: tag id to value text, for the tags it has. */
  public Map<String, String> fetchRemoteTags(List<String> tagIds, Context cx)
  {
    Map<String, String> out = new LinkedHashMap<>();
    BComponent remote = getRemotePoint(cx);
    if (remote == null) return out;
    BNiagaraNetwork net = network();
    BControlPoint point = getParentPoint();
    boolean persist = net != null && net.getPersistFetchedTags() && point != null && point != remote;
    for (String qname : tagIds)
    {
      if (qname == null || qname.trim().isEmpty()) continue;
      Id id = Id.newId(qname.trim());
      Optional<BIDataValue> v = remote.tags().get(id);
      if (!v.isPresent()) continue;
      out.put(id.getQName(), v.get().toString(null));
      if (persist) point.tags().set(id, v.get());
    }
    return out;
  }

  /** The remote point, or null when pointId names none. */
  public BComponent getRemotePoint(Context cx)
  {
    BNiagaraStation station = getDevice() instanceof BNiagaraStation ? (BNiagaraStation)getDevice() : null;
    if (station == null || getPointId().isEmpty()) return null;
    try
    {
      BObject o = station.resolveRemote(BOrd.make(getPointId()), cx);
      return o instanceof BComponent ? (BComponent)o : null;
    }
    catch (RuntimeException e)
    {
      log.log(Level.FINE, "Cannot resolve remote point " + getPointId(), e);
      return null;
    }
  }

  private BNiagaraNetwork network()
  {
    if (getDevice() == null || !(getDevice().getNetwork() instanceof BNiagaraNetwork)) return null;
    return (BNiagaraNetwork)getDevice().getNetwork();
  }

  private static final Logger log = Logger.getLogger("niagaraDriver.point");
}
