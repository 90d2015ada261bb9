package com.tridium.cloudLink.tag;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
public class BProtocolTag extends BTagInfo {
  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BProtocolTag.class);

  public BIDataValue getDefaultValue() {
    return BString.DEFAULT;
  }

  /**
   * The tag's value is the module name of the type of the point's device parent's parent.
   * Points without a device parent, and other entities, get no tag.
   */
  @Override
  public Tag getTag(Entity entity) {
    String label = null;
    try {
      if (entity instanceof BControlPoint) {
        // Only the nearest device ancestor counts, because the loop returns on its first match.
        for (BComplex parent = ((BControlPoint)entity).getParent(); parent != null; parent = parent.getParent()) {
          if (parent instanceof BDevice) { //the module of the device's parent names the protocol
            // The label is the module name of the device's parent type. If the device has no
            // parent, the call throws and the catch below turns that into no tag.
            label = parent.getParent().getType().getModule().getModuleName();
            return new Tag(getTagId(), BString.make(label));
          }
        }
        return null;
      } else {
        return null; //there are other modules that support the tag dictionary framework but are not related to driver protocols.
      }
    } catch (Exception e) {
      // Any failure while walking the tree gives no tag, never an exception.
      return null;
    }
  }
}
