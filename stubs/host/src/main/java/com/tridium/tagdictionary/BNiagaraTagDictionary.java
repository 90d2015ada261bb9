// Stand-in for the host framework (com.tridium.tagdictionary): the built-in "n" dictionary. It
// implies n:point on control points, n:device on devices and n:network on device networks.
package com.tridium.tagdictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BMarker;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagDictionary;

public class BNiagaraTagDictionary
  extends BTagDictionary
{
  public static final Property namespace = newProperty(Flags.READONLY, "n", null);

  public static final Id POINT = Id.newId("n", "point");
  public static final Id DEVICE = Id.newId("n", "device");
  public static final Id NETWORK = Id.newId("n", "network");
  public static final Id HISTORY = Id.newId("n", "history");
  public static final Id TYPE_ID = Id.newId("n", "type");

  public BNiagaraTagDictionary() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraTagDictionary.class);

  /**
   * Implies only n:point, n:device and n:network, each as a marker, and never the HISTORY or
   * TYPE_ID tags declared above, unlike the host's dictionary, which also implies other tags such
   * as n:type.
   */
  @Override
  public Collection<Tag> getImpliedTags(Entity entity)
  {
    List<Tag> out = new ArrayList<>();
    if (entity instanceof BControlPoint) out.add(new Tag(POINT, BMarker.MARKER));
    if (entity instanceof BDevice) out.add(new Tag(DEVICE, BMarker.MARKER));
    if (entity instanceof BDeviceNetwork) out.add(new Tag(NETWORK, BMarker.MARKER));
    return out;
  }
}
