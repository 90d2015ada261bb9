// Stand-in for the host framework (javax.baja.util): a thread-safe FIFO of work items, with an
// optional maximum size (enqueue on a full queue throws).
package javax.baja.util;

import java.util.ArrayDeque;
import java.util.Deque;

public class Queue
{
  public Queue() { this(Integer.MAX_VALUE); }

  public Queue(int maxSize) { this.maxSize = maxSize; }

  public synchronized void enqueue(Runnable item)
  {
    if (items.size() >= maxSize) throw new IllegalStateException("Queue full (" + maxSize + ")");
    items.addLast(item);
    notifyAll();
  }

  /** The next item, waiting up to timeout ms; null when none came. */
  public synchronized Runnable dequeue(long timeout)
    throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeout;
    while (items.isEmpty())
    {
      long left = end - System.currentTimeMillis();
      if (left <= 0) return null;
      wait(left);
    }
    return items.pollFirst();
  }

  public synchronized int size() { return items.size(); }
  public synchronized boolean isEmpty() { return items.isEmpty(); }
  public int getMaxSize() { return maxSize; }

  protected final Deque<Runnable> items = new ArrayDeque<>();
  private final int maxSize;
}
