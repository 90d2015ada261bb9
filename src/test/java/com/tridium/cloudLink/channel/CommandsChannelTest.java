/*
 * Drives a BCommandsChannel in a started station with Request objects that record their id in a
 * shared list when they run. The first test adds an in-memory queue of priority 100 and blocks the
 * channel on a first request through two latches. It then queues requests of priority 255, 0, 100
 * and 50, releases the first, and checks the run order: the forge queue holds 0 and 50 and drains
 * first, then the urgent queue, then the default queue. The second test shows that a request whose
 * status responses cannot be sent still leaves its queue.
 */
package com.tridium.cloudLink.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.cloudLink.queue.BInMemoryCommandQueue;

import example.StationBuilder;

/** The commands channel queues requests by priority and runs the most urgent queue first. */
class CommandsChannelTest
{
  @TempDir
  File home;

  @AfterEach
  void stop()
  {
    Sys.stopStation();
  }

  @Test
  void requestsGoToTheQueueOfTheirPriorityAndTheMostUrgentQueueRunsFirst() throws Exception
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    BCommandsChannel channel = (BCommandsChannel)((BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE)).getChannel("Command");
    BInMemoryCommandQueue urgent = new BInMemoryCommandQueue();
    // Priority 100, so the request of priority 100 is routed to this queue.
    urgent.setPriority(100);
    channel.add("urgentQueue", urgent);
    // A copy-on-write list, because requests run on the channel's threads while the test reads the
    // list.
    List<String> ran = new CopyOnWriteArrayList<>();
    CountDownLatch running = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);

    channel.enqueue(new Request("first", 255, ran, running, release));
    // Waits until the first request is running and blocked, so the next four are queued instead of
    // run at once.
    assertTrue(running.await(5, TimeUnit.SECONDS));
    channel.enqueue(new Request("default", 255, ran, null, null));
    channel.enqueue(new Request("forge", 0, ran, null, null));
    channel.enqueue(new Request("urgent", 100, ran, null, null));
    channel.enqueue(new Request("forge50", 50, ran, null, null));
    // Priorities 0 and 50 both go to the forge queue. Priority 100 goes to the urgent queue and
    // 255 to the default queue.
    assertEquals(2, channel.getForgeCommandQueue().getQueueSize());
    assertEquals(1, urgent.getQueueSize());
    // Releasing the first request lets the queued requests run.
    release.countDown();

    // Polls every 20 ms until all five have run, failing after 5 seconds with the ids run so far.
    for (long end = System.currentTimeMillis() + 5_000; ran.size() < 5; Thread.sleep(20))
    {
      assertTrue(System.currentTimeMillis() < end, "ran only " + ran);
    }
    // Ordered by queue: the forge queue first, with 0 before 50, then the urgent queue, then the
    // default queue.
    assertEquals(List.of("first", "forge", "forge50", "urgent", "default"), ran);
    assertEquals(0, channel.getDefaultCommandQueue().getQueueSize());
  }

  @Test
  void aRequestWhoseStatusCannotBeSentStillLeavesItsQueue() throws Exception
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    BCommandsChannel channel = (BCommandsChannel)((BCloudConnectionService)Sys.getService(BCloudConnectionService.TYPE)).getChannel("Command");
    List<String> ran = new CopyOnWriteArrayList<>();

    // no cloud connection: the status events of the request fail at once, "transport down"
    channel.enqueue(new Request("unsent", 255, ran, null, null)
    {
      // Turns status responses back on, so the channel tries to send status events for this
      // request.
      @Override public boolean getSuppressStatusResponse() { return false; }
    });

    // Passes only if the failed status sends do not keep the request in the default queue.
    for (long end = System.currentTimeMillis() + 5_000; channel.getDefaultCommandQueue().getQueueSize() > 0; Thread.sleep(20))
    {
      assertTrue(System.currentTimeMillis() < end, "still queued after running " + ran);
    }
    assertEquals(List.of("unsent"), ran);
  }

  /** A request that runs without status messages, noting its run; the first waits to be released. */
  private static class Request extends CommandRequest
  {
    /**
     * running and release may be null. Only the first request sets them.
     */
    Request(String id, int priority, List<String> ran, CountDownLatch running, CountDownLatch release)
    {
      this.id = id;
      this.priority = priority;
      this.ran = ran;
      this.running = running;
      this.release = release;
    }

    @Override public String getCaller() { return "app1"; }
    @Override public Object getAuth() { return null; }
    @Override public String getMessageId() { return id; }
    @Override public String getCommandId() { return id; }
    @Override public String getCommandName() { return id; }
    @Override public Map<String, Object> getMetadata() { return Collections.emptyMap(); }
    @Override public int getPriority() { return priority; }
    /**
     * true, so running a request sends no status responses.
     */
    @Override public boolean getSuppressStatusResponse() { return true; }

    @Override
    public void execute()
    {
      // Tells the test that execution has started, before blocking.
      if (running != null) running.countDown();
      try
      {
        // The wait is bounded at 5 seconds, so the channel's thread is freed even if the test
        // never counts down.
        if (release != null) release.await(5, TimeUnit.SECONDS);
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag. The id is still recorded below.
        Thread.currentThread().interrupt();
      }
      // Recorded after the wait, so ran lists the requests in the order they finished.
      ran.add(id);
    }

    private final String id;
    private final int priority;
    private final List<String> ran;
    private final CountDownLatch running;
    private final CountDownLatch release;
  }
}
