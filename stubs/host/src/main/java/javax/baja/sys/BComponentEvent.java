// Stand-in for the host framework (javax.baja.sys): a change or topic of a component.
package javax.baja.sys;

public final class BComponentEvent
{
  public static final int PROPERTY_CHANGED = 0;
  public static final int TOPIC_FIRED = 1;

  BComponentEvent(int id, BComponent source, Slot slot, Context cx)
  {
    this.id = id;
    this.source = source;
    this.slot = slot;
    this.cx = cx;
  }

  public int getId() { return id; }
  public BComponent getSourceComponent() { return source; }
  public Slot getSlot() { return slot; }
  public Context getContext() { return cx; }

  private final int id;
  private final BComponent source;
  private final Slot slot;
  private final Context cx;
}
