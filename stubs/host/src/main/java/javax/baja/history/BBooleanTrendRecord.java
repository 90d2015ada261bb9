// Stand-in for the host framework (javax.baja.history): a record of a boolean point.
package javax.baja.history;

import javax.baja.sys.BBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanTrendRecord
  extends BTrendRecord
{
  public static final Property value = newProperty(0, BBoolean.DEFAULT, null);
  public boolean getValue() { return getBoolean(value); }
  public void setValue(boolean v) { setBoolean(value, v, null); }

  public Property getValueProperty() { return value; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanTrendRecord.class);
}
