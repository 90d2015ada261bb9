// Stand-in for the host framework (javax.baja.control): a control point - an out status value,
// facets and a proxy extension (a null one for plain points, a driver's one for proxy points).
// Writable points (BIWritablePoint) take their out from the highest-priority non-null input of
// in1..in16, else fallback, and recompute it whenever an input changes.
package javax.baja.control;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BControlPoint
  extends BComponent
{
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  public static final Property proxyExt = newProperty(0, new BNullProxyExt(), null);
  public BAbstractProxyExt getProxyExt() { return (BAbstractProxyExt)get(proxyExt); }
  public void setProxyExt(BAbstractProxyExt v) { set(proxyExt, v, null); }

  public static final Property out = newProperty(Flags.READONLY | Flags.SUMMARY, new BStatusNumeric(), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BControlPoint.class);

  /** The out slot's value. */
  public BStatusValue getOutStatusValue() { return (BStatusValue)get(out); }

  /** The point's current value: its out. */
  public BStatusValue getStatusValue() { return getOutStatusValue(); }

  public BStatus getStatus() { return getOutStatusValue().getStatus(); }

  public boolean isWritablePoint() { return this instanceof BIWritablePoint; }

  // region Writable inputs

  /** The input slot names of a writable point, highest priority first, fallback last. */
  static final String[] INPUTS = {
    "in1", "in2", "in3", "in4", "in5", "in6", "in7", "in8",
    "in9", "in10", "in11", "in12", "in13", "in14", "in15", "in16", "fallback" };

  private static boolean isInput(String name)
  {
    for (String n : INPUTS) if (n.equals(name)) return true;
    return false;
  }

  @Override
  public void started() throws Exception
  {
    super.started();
    if (isWritablePoint()) executeWritable();
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isWritablePoint() && (isInput(p.getName()) || p.getName().equals("facets"))) executeWritable();
  }

  /** A removed link into an input (a released write) leaves that input null; fallback keeps its value. */
  @Override
  public void removed(Property p, BValue oldValue, Context cx)
  {
    super.removed(p, oldValue, cx);
    if (!isWritablePoint() || !(oldValue instanceof BLink)) return;
    String target = ((BLink)oldValue).getTargetSlotName();
    if (!isInput(target) || target.equals("fallback")) return;
    Property in = getProperty(target);
    BValue v = get(in);
    if (v instanceof BStatusValue && !((BStatusValue)v).getStatus().isNull())
    {
      BStatusValue nv = (BStatusValue)v.newCopy();
      nv.setStatus(BStatus.nullStatus);
      set(in, nv, cx);
    }
  }

  /** out = the highest-priority input whose status is not null, else fallback. */
  void executeWritable()
  {
    BStatusValue active = null;
    for (String n : INPUTS)
    {
      BValue v = get(n);
      if (v instanceof BStatusValue && (!((BStatusValue)v).getStatus().isNull() || n.equals("fallback")))
      {
        active = (BStatusValue)v;
        break;
      }
    }
    if (active == null) return;
    BStatusValue nv = (BStatusValue)getOutStatusValue().newCopy();
    nv.setValueValue(outValue(active.getValueValue()));
    nv.setStatus(active.getStatus());
    if (!nv.equivalent(getOutStatusValue())) set(out, nv, null);
  }

  /** The value out takes for an input value; enum points apply their range. */
  BValue outValue(BValue v) { return v; }

  // endregion
}
