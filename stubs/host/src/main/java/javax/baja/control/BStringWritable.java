// Stand-in for the host framework (javax.baja.control): a writable string point - sixteen priority
// inputs in1..in16 (1 highest) and fallback; out follows the highest-priority non-null input.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Unlike the framework's string writable, which also has actions such as set, override, auto and
 * emergency override, this stub declares only the sixteen priority inputs and fallback.
 */
public class BStringWritable
  extends BStringPoint
  implements BIWritablePoint
{
  public static final Property in1 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in2 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in3 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in4 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in5 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in6 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in7 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in8 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in9 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in10 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in11 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in12 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in13 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in14 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in15 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property in16 = newProperty(0, new BStatusString("", BStatus.nullStatus), null);
  public static final Property fallback = newProperty(0, new BStatusString("", BStatus.ok), null);

  public BStatusString getFallback() { return (BStatusString)get(fallback); }
  public void setFallback(BStatusString v) { set(fallback, v, null); }

  /** The input at a priority level, 1..16. */
  public BStatusString getIn(int level) { return (BStatusString)get("in" + level); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringWritable.class);
}
