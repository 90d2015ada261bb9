package com.tridium.cloudLink.tag;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
@NiagaraProperty(
  name = "separator",
  type = "String",
  defaultValue = "_"
)
public class BPointLabelTag extends BTagInfo {
  public String getSeparator() {
    return getString(separator);
  }

  public void setSeparator(String v) {
    setString(separator, v, null);
  }

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BPointLabelTag.class);
  /*@ $com.tridium.cloudLink.tag.BPointLabelTag(4175716441)1.0$ @*/
/* Generated Property Members*/

  /**
   * Slot for the {@code separator} property.
   *
   * @see #getSeparator
   * @see #setSeparator
   */
  public static final Property separator = newProperty(0, "_", null);

/* @generated*/

  public BIDataValue getDefaultValue() {
    return BString.DEFAULT;
  }

  /**
   * A simple tag example. The tag's value is the point name
   * or device name, separator and point name if the point has a driver device parent.
   */
  @Override
  public Tag getTag(Entity entity) {
    String label = ((BComplex)entity).getDisplayName(null);

    if (entity instanceof BControlPoint) {
      for (BComplex parent = ((BControlPoint)entity).getParent(); parent != null; parent = parent.getParent()) {
        if (parent instanceof BDevice) { //if the point has a device parent include that in the label
          String deviceName = parent.getDisplayName(null);
          label = deviceName + getSeparator() + label;
          break;
        }
      }
    }



    return new Tag(getTagId(), BString.make(label));
  }

}
