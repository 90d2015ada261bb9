// Stand-in for the host framework (javax.baja.bacnet.point): the proxy extension of a BACnet proxy
// point: the object and property of its device that the point stands for.
package javax.baja.bacnet.point;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.driver.point.BProxyExt;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetProxyExt
  extends BProxyExt
{
  /** presentValue (85), the property a proxy point reads by default. */
  public static final BEnum PRESENT_VALUE = BDynamicEnum.make(85, BEnumRange.make(new int[] { 85 }, new String[] { "presentValue" }));

  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.make(2, 0), null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }

  public static final Property propertyId = newProperty(0, PRESENT_VALUE, null);
  public BEnum getPropertyId() { return (BEnum)get(propertyId); }
  public void setPropertyId(BEnum v) { set(propertyId, v, null); }

  public static final Property propertyArrayIndex = newProperty(0, -1, null);
  public int getPropertyArrayIndex() { return getInt(propertyArrayIndex); }
  public void setPropertyArrayIndex(int v) { setInt(propertyArrayIndex, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetProxyExt.class);

  /** The BACnet device the point sits under, or null. */
  public BBacnetDevice device()
  {
    return getDevice() instanceof BBacnetDevice ? (BBacnetDevice)getDevice() : null;
  }
}
