// Stand-in for the host framework (javax.baja.util): up to maxThreads named daemon threads that run
// the items of a queue.
package javax.baja.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.spy.SpyWriter;

public class ThreadPoolWorker
{
  public ThreadPoolWorker(Queue queue) { this.queue = queue; }

  public Queue getQueue() { return queue; }

  public synchronized void setMaxThreads(int max)
  {
    this.maxThreads = Math.max(1, max);
    if (running) fill();
  }

  public synchronized int getMaxThreads() { return maxThreads; }

  public synchronized boolean isRunning() { return running; }

  public synchronized void start(String name)
  {
    if (running) return;
    this.name = name;
    running = true;
    fill();
  }

  public synchronized void stop()
  {
    running = false;
    for (Thread t : threads) t.interrupt();
    threads.clear();
  }

  public synchronized void spy(SpyWriter out)
  {
    out.startProps("ThreadPoolWorker " + name);
    out.prop("running", running);
    out.prop("maxThreads", maxThreads);
    out.prop("threads", threads.size());
    out.prop("queued", queue.size());
    out.endProps();
  }

  private void fill()
  {
    while (threads.size() < maxThreads)
    {
      Thread t = new Thread(this::loop, name + ":" + (++count));
      t.setDaemon(true);
      threads.add(t);
      t.start();
    }
  }

  private void loop()
  {
    Thread me = Thread.currentThread();
    while (true)
    {
      synchronized (this)
      {
        if (!running || !threads.contains(me)) return;
        if (threads.size() > maxThreads) { threads.remove(me); return; }
      }
      Runnable item;
      try
      {
        item = queue.dequeue(1000);
      }
      catch (InterruptedException e)
      {
        return;
      }
      if (item == null) continue;
      try
      {
        item.run();
      }
      catch (Throwable e)
      {
        log.log(Level.SEVERE, name + ": " + item + " failed", e);
      }
    }
  }

  private static final Logger log = Logger.getLogger("sys.worker");
  private final Queue queue;
  private final List<Thread> threads = new ArrayList<>();
  private int maxThreads = 1;
  private int count;
  private boolean running;
  private String name = "ThreadPoolWorker";
}
