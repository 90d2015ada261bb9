package com.tridium.cloudLink.tag;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.data.BIDataValue;
import javax.baja.driver.history.BHistoryImport;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

/**
 * Tags that use existing property on an object (i.e. BControlPoint or an BHistoryImport),
 * rather than tagging a relation
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "propertyNames",
    type = "BVector",
    defaultValue = "new BVector()"
  ),
  @NiagaraProperty(
    name = "separator",
    type = "String",
    defaultValue = ":"
  )
})
public class BPropertySuppliedTag extends BTagInfo {
  public BVector getPropertyNames() {
    return (BVector)get(propertyNames);
  }

  public void setPropertyNames(BVector v) {
    set(propertyNames, v, null);
  }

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

  public static final Type TYPE = Sys.loadType(BPropertySuppliedTag.class);

  public BIDataValue getDefaultValue() {
    return BString.DEFAULT;
  }

  @Override
  public Tag getTag(Entity entity) {
    if (entity instanceof BControlPoint) {
      BControlPoint pt = (BControlPoint)entity;
      BAbstractProxyExt px = pt.getProxyExt();
      StringBuilder tagValue = new StringBuilder();
      boolean valueAdded = false;
      px.loadSlots();
      for (int i = 0; i < getPropertyNames().getSlotsArray().length; i++) {
        Slot specificSlot = getPropertyNames().getSlotsArray()[i];
        Property p = px.getProperty(specificSlot.getName());
        if (p != null) {
          if (valueAdded) {
            tagValue.append(getSeparator());
          }
          tagValue.append(px.get(p).toString());
          valueAdded = true;
        }
      }

      if (tagValue.length() != 0) {
        return new Tag(getTagId(), BString.make(tagValue.toString()));
      }
    } else if (entity instanceof BHistoryImport) {
      BComponent comp = (BComponent)entity;
      StringBuilder tagValue = new StringBuilder();
      boolean valueAdded = false;

      for (int i = 0; i < getPropertyNames().getSlotsArray().length; i++) {
        Slot specificSlot = getPropertyNames().getSlotsArray()[i];
        Property p = comp.getProperty(specificSlot.getName());
        if (p != null) {
          if (valueAdded) {
            tagValue.append(getSeparator());
          }
          tagValue.append(comp.get(p).toString());
          valueAdded = true;
        }
      }

      if (tagValue.length() != 0) {
        return new Tag(getTagId(), BString.make(tagValue.toString()));
      }
    }

    return null;
  }


  /*@ $com.tridium.cloudLink.tag.BPropertySuppliedTag(1638053063)1.0$ @*/
/* Generated Property Members*/

  /**
   * Slot for the {@code propertyNames} property.
   *
   * @see #getPropertyNames
   * @see #setPropertyNames
   */
  public static final Property propertyNames = newProperty(0, new BVector(), null);

/* Generated Property Members*/

  /**
   * Slot for the {@code separator} property.
   *
   * @see #getSeparator
   * @see #setSeparator
   */
  public static final Property separator = newProperty(0, ":", null);

/* @generated*/
}
