// Stand-in for the host framework (com.tridium.tagdictionary.condition): a condition met by the
// entities of a type (or of its subtypes).
package com.tridium.tagdictionary.condition;

import javax.baja.sys.BIObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;
import javax.baja.util.BTypeSpec;

public class BIsTypeCondition
  extends BTagRuleCondition
{
  public static final Property objectType = newProperty(0, BTypeSpec.NULL, null);

  public BTypeSpec getObjectType() { return (BTypeSpec)get(objectType); }
  public void setObjectType(BTypeSpec v) { set(objectType, v, null); }

  public BIsTypeCondition() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIsTypeCondition.class);

  @Override
  public boolean test(Entity entity)
  {
    if (getObjectType().isNull() || !(entity instanceof BIObject)) return false;
    try
    {
      return ((BIObject)entity).getType().is(getObjectType().getResolvedType());
    }
    catch (RuntimeException e)
    {
      // a type that is not installed matches nothing
      return false;
    }
  }
}
