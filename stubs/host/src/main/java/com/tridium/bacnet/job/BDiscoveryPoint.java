// Stand-in for the host framework (com.tridium.bacnet.job): an item BACnet discovery found - a
// point of the device (object name, object id, facets) or, in a point's property table, one of
// its properties (property identifier and value).
package com.tridium.bacnet.job;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDiscoveryPoint
  extends BComponent
{
  public static final Property objectName = newProperty(0, "", null);
  public String getObjectName() { return getString(objectName); }
  public void setObjectName(String v) { setString(objectName, v, null); }

  public static final Property objectId = newProperty(0, BBacnetObjectIdentifier.DEFAULT, null);
  public BBacnetObjectIdentifier getObjectId() { return (BBacnetObjectIdentifier)get(objectId); }
  public void setObjectId(BBacnetObjectIdentifier v) { set(objectId, v, null); }

  public static final Property propertyIdentifier = newProperty(0, "", null);
  public String getPropertyIdentifier() { return getString(propertyIdentifier); }
  public void setPropertyIdentifier(String v) { setString(propertyIdentifier, v, null); }

  public static final Property value = newProperty(0, BString.DEFAULT, null);
  public BValue getValue() { return get(value); }
  public void setValue(BValue v) { set(value, v, null); }

  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  /** The point in the station that was discovered. */
  public static final Property pointOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getPointOrd() { return (BOrd)get(pointOrd); }
  public void setPointOrd(BOrd v) { set(pointOrd, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscoveryPoint.class);
}
