// Stand-in for the host framework (javax.baja.bacnet.datatypes): a reference to a property of an
// object of a BACnet device, encoded "device:5;analogValue:3;85" (array index as "[i]", the device
// part only when the device id is used).
package javax.baja.bacnet.datatypes;

import java.io.IOException;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds an object, a property, an optional array index and an optional device, and encodes them as
 * text. With the default device (unconfigured) and index -1, object analogValue:3 and property 85
 * give "analogValue:3;85", with no device part and no brackets.
 */
public class BBacnetDeviceObjectPropertyReference
  extends BStruct
{
  public static final int NOT_USED = -1;

  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }

  public static final Property propertyId = newProperty(0, 85, null);
  public int getPropertyId() { return getInt(propertyId); }
  public void setPropertyId(int v) { setInt(propertyId, v, null); }

  public static final Property propertyArrayIndex = newProperty(0, NOT_USED, null);
  public int getPropertyArrayIndex() { return getInt(propertyArrayIndex); }
  public void setPropertyArrayIndex(int v) { setInt(propertyArrayIndex, v, null); }

  public static final Property deviceId = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);
  public BBacnetObjectIdentifier getDeviceId() { return (BBacnetObjectIdentifier)get(deviceId); }
  public void setDeviceId(BBacnetObjectIdentifier v) { set(deviceId, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDeviceObjectPropertyReference.class);

  public BBacnetDeviceObjectPropertyReference() {}

  public BBacnetDeviceObjectPropertyReference(BBacnetObjectIdentifier objectId, int propertyId, int propertyArrayIndex,
    BBacnetObjectIdentifier deviceId)
  {
    setObjectId(objectId);
    setPropertyId(propertyId);
    setPropertyArrayIndex(propertyArrayIndex);
    if (deviceId != null) setDeviceId(deviceId);
  }

  /** True when the reference names its device (an unconfigured device id means "this device"). */
  public boolean isDeviceIdUsed()
  {
    return getDeviceId().getInstanceNumber() != BBacnetObjectIdentifier.UNCONFIGURED_INSTANCE;
  }

  public String encodeToString() throws IOException
  {
    StringBuilder sb = new StringBuilder();
    if (isDeviceIdUsed()) sb.append(getDeviceId().encodeToString()).append(';');
    sb.append(getObjectId().encodeToString()).append(';').append(getPropertyId());
    if (getPropertyArrayIndex() != NOT_USED) sb.append('[').append(getPropertyArrayIndex()).append(']');
    return sb.toString();
  }
}
