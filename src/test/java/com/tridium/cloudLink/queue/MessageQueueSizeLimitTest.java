/*
 * Checks the byte limit of the message queues made by BMessageQueueFactory and of the singleton
 * in-memory queue. A message counts against the limit from enqueue until the transport dequeues it
 * by id, so a pulled but not yet dequeued message still takes room. A full queue fails a plain
 * enqueue at once with an IOException, while a blocking enqueue waits for room. Clearing the queue
 * cancels both waiting and pending messages. The singleton queues share one queue with a limit of
 * 1 MiB.
 */
package com.tridium.cloudLink.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.PastLicenceCheck;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.queue.BMessageQueueFactory.StorageType;
import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import example.CloudTryStation;
import example.StationBuilder;

/** The transports' message queues at and past their size limit (bytes of queued and pending messages). */
class MessageQueueSizeLimitTest
{
  @TempDir
  File home;

  @AfterEach
  void stop()
  {
    Sys.stopStation();
  }

  /** A transport configuration's queue of 1024 bytes, made by the factory. */
  private static BAbstractMessageQueue queue1024()
  {
    // A transport config named AMQP, the name that starts the full-queue message checked below.
    BTransportConfig config = new BTransportConfig("AMQP", "auth");
    // An in-memory queue whose byte limit is 1024, the number the tests count against.
    config.setChannelQueue(BMessageQueueFactory.create(StorageType.inMemory, 1024, 1));
    return config.getChannelQueue();
  }

  private static MessageWrapper<IMessage> message(int length)
  {
    // A payload of the given length with no headers; the future is what the queue fails or
    // cancels.
    return new MessageWrapper<>(new AmqpMessage(new byte[length], Map.of()), new CompletableFuture<>(), 0);
  }

  /** What the message's future failed with. */
  private static Throwable failure(MessageWrapper<IMessage> m) throws Exception
  {
    // handle turns a failed future into its cause and a completed one into null; get gives up
    // after 5 seconds if the future never completes.
    Throwable t = m.getMessageFuture().handle((r, e) -> e).get(5, TimeUnit.SECONDS);
    assertNotNull(t, "the message did not fail");
    return t;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException
  {
    CloudTryStation.await(5_000, condition, "the condition");
  }

  @Test
  void aQueueTakesMessagesUntilItsBytesReachTheLimitAndFailsTheNext() throws Exception
  {
    BAbstractMessageQueue queue = queue1024();
    MessageWrapper<IMessage> a = message(1000);
    // 1000 bytes leaves room, then 1000 + 500 = 1500 passes 1024, which is allowed because
    // fullness is checked before adding, so c with 10 bytes is refused.
    MessageWrapper<IMessage> b = message(500);
    MessageWrapper<IMessage> c = message(10);

    queue.enqueueMessage(a);
    assertFalse(queue.isFull());
    queue.enqueueMessage(b);
    assertTrue(queue.isFull(), "checked before adding: one message may pass the limit");
    queue.enqueueMessage(c);
    // c never entered, so two messages are queued.
    assertEquals(2, queue.getQueuedMessageCount());
    assertInstanceOf(IOException.class, failure(c));
    // The message starts with the transport config's name, AMQP.
    assertEquals("AMQP Transport Queue is full, try again later.", failure(c).getMessage());

    assertSame(a, queue.pullMessage());
    // retryMessage puts a back at the front, so the next pull returns it again.
    queue.retryMessage(a.getMessageId());
    assertSame(a, queue.pullMessage(), "a retried message is sent first");
    // a's 1000 plus b's 500 still count, above 1024.
    assertTrue(queue.isFull(), "a pulled message keeps its bytes until the transport dequeues it");
    // With a's 1000 released only b's 500 remain, below the limit.
    queue.dequeueMessage(a.getMessageId());
    assertFalse(queue.isFull());

    // 500 + 524 = 1024: being equal to the limit counts as full.
    queue.enqueueMessage(message(524));
    assertTrue(queue.isFull(), "exactly at the limit is full");
  }

  @Test
  void aBlockingEnqueueWaitsForRoomAndFailsWhenTheQueueIsCleared() throws Exception
  {
    BAbstractMessageQueue queue = queue1024();
    // 1024 alone fills the queue, so b must wait.
    MessageWrapper<IMessage> a = message(1024);
    MessageWrapper<IMessage> b = message(100);
    queue.enqueueMessage(a);

    // blockingEnqueueMessage waits for room, so it runs on its own thread while the test frees
    // room.
    Thread sender = new Thread(() -> queue.blockingEnqueueMessage(b));
    sender.start();
    await(queue::isBlocked);
    // b is not counted as queued while it waits.
    assertEquals(1, queue.getQueuedMessageCount());
    queue.pullMessage();
    // Pulling alone frees nothing; the dequeue releases a's 1024 bytes and lets the sender go on.
    queue.dequeueMessage(a.getMessageId());
    // Waits up to 5 seconds for the sender to finish.
    sender.join(5000);
    assertFalse(queue.isBlocked());
    // b is now pulled and pending, and its 100 bytes still count.
    assertSame(b, queue.pullMessage());

    // 1024 more plus b's pending 100 passes the limit, so c blocks.
    queue.enqueueMessage(message(1024));
    MessageWrapper<IMessage> c = message(100);
    Thread waiting = new Thread(() -> queue.blockingEnqueueMessage(c));
    waiting.start();
    await(queue::isBlocked);
    // clear releases the waiting thread and cancels c.
    queue.clear();
    waiting.join(5000);
    assertInstanceOf(CancellationException.class, failure(c));
    // b, pulled but never dequeued, is cancelled as well.
    assertInstanceOf(CancellationException.class, failure(b), "pending messages are cancelled too");
  }

  @Test
  void singletonQueuesShareOneQueueAndItsLimitWhileAnyRuns() throws Exception
  {
    PastLicenceCheck.startStation(StationBuilder.build(), home);
    BComponent points = (BComponent)BOrd.make("station:|slot:/Points").get();
    BSingletonInMemoryMessageQueue one = new BSingletonInMemoryMessageQueue();
    BSingletonInMemoryMessageQueue two = new BSingletonInMemoryMessageQueue();
    // Before it is added to a running station, a singleton queue reports full.
    assertTrue(one.isFull(), "no room before any runs");

    points.add("one", one);
    points.add("two", two);
    // 1048576 bytes, exactly 1 MiB, reaches the shared limit by itself.
    MessageWrapper<IMessage> big = message(1048576);
    two.enqueueMessage(big);
    // Enqueued through two and counted through one, so both see the same queue.
    assertEquals(1, one.getQueuedMessageCount());
    assertTrue(one.isFull(), "the shared queue's own limit of 1 MiB");
    MessageWrapper<IMessage> over = message(1);
    one.enqueueMessage(over);
    assertInstanceOf(IOException.class, failure(over));

    // Removing one leaves two running, so the shared queue keeps big.
    points.remove("one");
    assertEquals(1, two.getQueuedMessageCount(), "the queue outlives all but the last");
    points.remove("two");
    // Removing the last one ends the shared queue and cancels what it still held.
    assertInstanceOf(CancellationException.class, failure(big));
  }
}
