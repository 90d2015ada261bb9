// Stand-in for the host framework (javax.baja.sys): a link seen from its source component.
package javax.baja.sys;

public final class Knob
{
  Knob(BLink link, BComponent target)
  {
    this.link = link;
    this.target = target;
  }

  public BLink getLink() { return link; }
  public BComponent getTargetComponent() { return target; }
  public String getTargetSlotName() { return link.getTargetSlotName(); }
  public String getSourceSlotName() { return link.getSourceSlotName(); }
  public Slot getTargetSlot() { return target.getSlot(getTargetSlotName()); }

  /** A topic fired: the target's action is invoked or its topic fired. */
  void fire(BValue event, Context cx)
  {
    if (!link.getEnabled()) return;
    Slot s = getTargetSlot();
    if (s instanceof Action) target.invoke((Action)s, event, cx);
    else if (s instanceof Topic) target.fire((Topic)s, event, cx);
  }

  /** A source property changed: the target property takes its value. */
  void propagate(BComponent source, Context cx)
  {
    if (!link.getEnabled()) return;
    Slot src = source.getSlot(getSourceSlotName());
    Slot s = getTargetSlot();
    if (!(src instanceof Property)) return;
    BValue v = source.get((Property)src);
    if (v == null) return;
    if (s instanceof Property)
    {
      BValue nv = link.convert(v, (Property)s, target);
      if (nv != null && !nv.equivalent(target.get((Property)s))) target.set((Property)s, nv.newCopy(), cx);
    }
    else if (s instanceof Action)
    {
      target.invoke((Action)s, v.newCopy(), cx);
    }
  }

  private final BLink link;
  private final BComponent target;
}
