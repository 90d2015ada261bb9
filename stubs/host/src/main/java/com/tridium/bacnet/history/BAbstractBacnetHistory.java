// Stand-in for the host framework (com.tridium.bacnet.history): a history import of a BACnet
// device, reading the object property its reference names.
package com.tridium.bacnet.history;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetDeviceObjectPropertyReference;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.sys.BComplex;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAbstractBacnetHistory
  extends BHistoryImport
{
  public static final Property deviceObjectProp = newProperty(0, new BBacnetDeviceObjectPropertyReference(), null);

  public BAbstractBacnetHistory() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractBacnetHistory.class);

  /** The BACnet device this import is under, or null. */
  public BBacnetDevice device()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
    {
      if (c instanceof BBacnetDevice) return (BBacnetDevice)c;
    }
    return null;
  }

  /** A copy of the reference to the device object property this import reads. */
  protected BBacnetDeviceObjectPropertyReference getDeviceObjectProp()
  {
    return (BBacnetDeviceObjectPropertyReference)get(deviceObjectProp).newCopy();
  }
}
