// Stand-in for the host framework (javax.baja.bacnet.datatypes): a BACnet object identifier - an
// object type and an instance number, encoded "analogValue:3" (an unnamed type by its number).
package javax.baja.bacnet.datatypes;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Pairs an object type number with an instance number. Types 0 to 20 encode by their name in
 * TYPE_NAMES and any other type by its number, so make(25, 1) gives "25:1"; decoding accepts
 * either form.
 */
public final class BBacnetObjectIdentifier
  extends BSimple
{
  public static final int DEVICE = 8;
  public static final int UNCONFIGURED_INSTANCE = 4194303;

  private static final String[] TYPE_NAMES = {
    "analogInput", "analogOutput", "analogValue", "binaryInput", "binaryOutput", "binaryValue",
    "calendar", "command", "device", "eventEnrollment", "file", "group", "loop",
    "multiStateInput", "multiStateOutput", "notificationClass", "program", "schedule", "averaging",
    "multiStateValue", "trendLog" };

  public static final BBacnetObjectIdentifier DEFAULT = new BBacnetObjectIdentifier(DEVICE, UNCONFIGURED_INSTANCE);

  public static BBacnetObjectIdentifier make(int objectType, int instance) { return new BBacnetObjectIdentifier(objectType, instance); }

  private BBacnetObjectIdentifier(int objectType, int instance)
  {
    this.objectType = objectType;
    this.instance = instance;
  }

  public int getObjectType() { return objectType; }
  public int getInstanceNumber() { return instance; }

  @Override
  public String encodeToString()
  {
    String t = objectType >= 0 && objectType < TYPE_NAMES.length ? TYPE_NAMES[objectType] : String.valueOf(objectType);
    return t + ":" + instance;
  }

  @Override
  public BObject decodeFromString(String s)
  {
    int i = s.indexOf(':');
    String t = s.substring(0, i).trim();
    int type = -1;
    for (int k = 0; k < TYPE_NAMES.length; k++) if (TYPE_NAMES[k].equals(t)) type = k;
    if (type < 0) type = Integer.parseInt(t);
    return make(type, Integer.parseInt(s.substring(i + 1).trim()));
  }

  @Override
  public String toString() { return encodeToString(); }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof BBacnetObjectIdentifier && ((BBacnetObjectIdentifier)o).objectType == objectType
      && ((BBacnetObjectIdentifier)o).instance == instance;
  }

  @Override
  public int hashCode() { return objectType * 31 + instance; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetObjectIdentifier.class);

  private final int objectType;
  private final int instance;
}
