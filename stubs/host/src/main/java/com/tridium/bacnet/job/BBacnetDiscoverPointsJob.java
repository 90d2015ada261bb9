// Stand-in for the host framework (com.tridium.bacnet.job): the point discovery job of a BACnet
// device. No network is asked: it lists the control points the device holds as BDiscoveryPoint
// children, and doDiscover reads one point's properties.
package com.tridium.bacnet.job;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BControlPoint;
import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetDiscoverPointsJob
  extends BSimpleJob
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDiscoverPointsJob.class);

  public BBacnetDiscoverPointsJob() {}

  public BBacnetDiscoverPointsJob(BBacnetDevice device) { this.device = device; }

  @Override
  public void run(Context cx) throws Exception
  {
    if (device == null) return;
    for (BControlPoint p : device.getPoints().descendants(BControlPoint.class))
    {
      BDiscoveryPoint d = new BDiscoveryPoint();
      d.setObjectName(SlotPath.unescape(p.getName()));
      if (p.getProxyExt() instanceof BBacnetProxyExt) d.setObjectId(((BBacnetProxyExt)p.getProxyExt()).getObjectId());
      d.setValue(p.getOutStatusValue().getValueValue());
      d.setFacets(p.getFacets());
      d.setPointOrd(p.getHandleOrd() != null ? p.getHandleOrd() : BOrd.NULL);
      add(p.getName() + "?", d);
    }
  }

  /** The properties of a discovered point: object identifier, name, present value, status, units. */
  public BDiscoveryPointTable doDiscover(BDiscoveryPoint point)
  {
    BDiscoveryPointTable table = new BDiscoveryPointTable();
    BControlPoint p = null;
    if (!point.getPointOrd().isNull())
    {
      BObject o = point.getPointOrd().get();
      if (o instanceof BControlPoint) p = (BControlPoint)o;
    }
    add(table, "objectIdentifier", BString.make(point.getObjectId().encodeToString()));
    add(table, "objectName", BString.make(point.getObjectName()));
    if (p != null)
    {
      add(table, "presentValue", p.getOutStatusValue().getValueValue());
      add(table, "statusFlags", BString.make(p.getStatus().toString()));
      BObject units = p.getFacets().get(BFacets.UNITS);
      if (units != null) add(table, "units", BString.make(units.toString()));
    }
    return table;
  }

  private static void add(BDiscoveryPointTable table, String propertyId, BValue value)
  {
    BDiscoveryPoint d = new BDiscoveryPoint();
    d.setPropertyIdentifier(propertyId);
    d.setValue(value);
    table.add(propertyId, d);
  }

  private BBacnetDevice device;
}
