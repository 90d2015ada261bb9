// Stand-in for the host framework (javax.baja.sys): iterates a complex's slots.
package javax.baja.sys;

import java.util.Arrays;
import java.util.stream.Stream;

public final class SlotCursor<T extends Slot>
  implements Cursor<BValue>, Iterable<T>
{
  SlotCursor(BComplex owner, T[] slots)
  {
    this.owner = owner;
    this.slots = slots;
  }

  @Override
  public boolean next()
  {
    return ++index < slots.length;
  }

  /** Moves to the next property whose value is an instance of a class. */
  public boolean next(Class<?> cls)
  {
    while (next())
    {
      if (slots[index] instanceof Property && cls.isInstance(get())) return true;
    }
    return false;
  }

  public T slot() { return slots[index]; }
  public Property property() { return (Property)slots[index]; }

  @Override
  public BValue get()
  {
    return slots[index] instanceof Property ? owner.get((Property)slots[index]) : null;
  }

  public Stream<T> stream() { return Arrays.stream(slots, index + 1, slots.length); }

  @Override
  public java.util.Iterator<T> iterator() { return stream().iterator(); }

  private final BComplex owner;
  private final T[] slots;
  private int index = -1;
}
