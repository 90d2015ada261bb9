// Stand-in for the host framework (javax.baja.util): a queue that drops an item equal to one
// already waiting in it.
package javax.baja.util;

public class CoalesceQueue
  extends Queue
{
  public CoalesceQueue() {}

  public CoalesceQueue(int maxSize) { super(maxSize); }

  @Override
  public synchronized void enqueue(Runnable item)
  {
    if (items.contains(item)) return;
    super.enqueue(item);
  }
}
