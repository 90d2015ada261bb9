// Stand-in for the host framework (javax.baja.status): a value with its status, the base of the
// status value types that control points carry (out, in1..in16, fallback).
package javax.baja.status;

import java.util.Objects;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BStatusValue
  extends BStruct
{
  public static final Property status = newProperty(0, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusValue.class);

  /** The slot that holds the value. */
  public Property getValueProperty() { return getProperty("value"); }

  /** The value without its status. */
  public BValue getValueValue() { return get(getValueProperty()); }

  public void setValueValue(BValue v) { set(getValueProperty(), v, null); }

  @Override
  public int hashCode() { return Objects.hash(getStatus().getBits(), getValueValue()); }

  @Override
  public String toString(Context cx)
  {
    BStatus s = getStatus();
    return getValueValue().toString(cx) + " {" + s + "}";
  }
}
