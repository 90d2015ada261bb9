// Stand-in for the host framework (javax.baja.tagdictionary): a tag definition with a default
// value and a validity condition.
package javax.baja.tagdictionary;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BMarker;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.tagdictionary.condition.BAlways;

public class BSimpleTagInfo
  extends BTagInfo
{
  public static final Property defaultValue = newProperty(0, BMarker.MARKER, null);
  public static final Property validity = newProperty(0, new BAlways(), null);

  @Override
  public BIDataValue getDefaultValue() { return (BIDataValue)get(defaultValue); }
  public void setDefaultValue(BIDataValue v) { set(defaultValue, (BValue)v, null); }
  public BTagRuleCondition getValidity() { return (BTagRuleCondition)get(validity); }
  public void setValidity(BTagRuleCondition v) { set(validity, v, null); }

  public BSimpleTagInfo() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimpleTagInfo.class);
}
