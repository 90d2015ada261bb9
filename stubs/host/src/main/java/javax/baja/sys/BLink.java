// Stand-in for the host framework (javax.baja.sys): a link, held by its target component, from a
// source component's slot to a target slot. An active link puts a knob on its source.
package javax.baja.sys;

import javax.baja.naming.BOrd;

public class BLink
  extends BStruct
{
  public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);
  public static final Property sourceSlotName = newProperty(0, "", null);
  public static final Property targetSlotName = newProperty(0, "", null);
  public static final Property enabled = newProperty(0, true, null);

  public BOrd getSourceOrd() { return (BOrd)get(sourceOrd); }
  public void setSourceOrd(BOrd v) { set(sourceOrd, v, null); }
  public String getSourceSlotName() { return getString(sourceSlotName); }
  public void setSourceSlotName(String v) { setString(sourceSlotName, v, null); }
  public String getTargetSlotName() { return getString(targetSlotName); }
  public void setTargetSlotName(String v) { setString(targetSlotName, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLink.class);

  public BLink() {}

  public BLink(BOrd sourceOrd, String sourceSlot, String targetSlot, boolean enabled)
  {
    setSourceOrd(sourceOrd);
    setSourceSlotName(sourceSlot);
    setTargetSlotName(targetSlot);
    setEnabled(enabled);
  }

  public BLink(BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    this(source.getHandleOrd() == null ? BOrd.NULL : source.getHandleOrd(), sourceSlot.getName(), targetSlot.getName(), true);
    this.source = source;
  }

  public BComponent getSourceComponent()
  {
    if (source != null) return source;
    BOrd ord = getSourceOrd();
    if (ord == null || ord.isNull()) return null;
    try
    {
      BObject o = ord.get();
      return o instanceof BComponent ? (BComponent)o : null;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public BComponent getTargetComponent() { return getParent() instanceof BComponent ? (BComponent)getParent() : null; }

  /** The value a target property takes from the source value. */
  BValue convert(BValue from, Property targetProp, BComponent target)
  {
    return from;
  }

  void activate(BComponent target)
  {
    if (knob != null) return;
    BComponent src = getSourceComponent();
    if (src == null) return;
    knob = new Knob(this, target);
    src.addKnob(knob);
    if (src.getSlot(getSourceSlotName()) instanceof Property && target.getSlot(getTargetSlotName()) instanceof Property)
    {
      knob.propagate(src, null);
    }
  }

  void deactivate()
  {
    if (knob == null) return;
    BComponent src = getSourceComponent();
    if (src != null) src.removeKnob(knob);
    knob = null;
  }

  private transient BComponent source;
  private transient Knob knob;
}
