/*
 * Buffers outgoing messages in memory under a byte budget rather than a count: queueSize (default
 * 1048576, minimum 1024) caps the summed getLength of the messages held. Messages enter through
 * enqueueMessage, which fails the message's future when the queue is full, or through
 * blockingEnqueueMessage, which waits for space. pullMessage moves the head message into a pending
 * map keyed by message id. The sender then calls either retryMessage, which puts the message back
 * at the head, or dequeueMessage, which drops it, frees its bytes and wakes blocked producers.
 * clear, also run on stop, cancels every message future.
 */
package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.transport.BHttpTransport;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BFacets;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * 
 * A in memory implementation of the message queue.
 *
 */
@NiagaraType
@NiagaraProperties( {
  @NiagaraProperty(
    name = "queueSize",
    type = "long",
    defaultValue = "1048576",
    facets = { @Facet( name = "BFacets.MIN", value = "1024" ),
      @Facet( name = "BFacets.MAX", value = "Long.MAX_VALUE" ) }
  ),

  @NiagaraProperty(
    name = "weight",
    type = "int",
    defaultValue = "1",
    facets = { @Facet( name = "BFacets.MIN", value = "1" ),
      @Facet( name = "BFacets.MAX", value = "Integer.MAX_VALUE" ) }
  )
} )
public class BInMemoryMessageQueue
  extends BAbstractMessageQueue
{

  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Property "queueSize"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code queueSize} property.
   * @see #getQueueSize
   * @see #setQueueSize
   */
  public static final Property queueSize = newProperty(0, 1048576, BFacets.make(BFacets.make(BFacets.MIN, 1024), BFacets.make(BFacets.MAX, Long.MAX_VALUE)));

  /**
   * Get the {@code queueSize} property.
   * @see #queueSize
   */
  @Override
  public long getQueueSize() { return getLong(queueSize); }

  /**
   * Set the {@code queueSize} property.
   * @see #queueSize
   */
  @Override
  public void setQueueSize(long v) { setLong(queueSize, v, null); }

////////////////////////////////////////////////////////////////
// Property "weight"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code weight} property.
   * @see #getWeight
   * @see #setWeight
   */
  public static final Property weight = newProperty(0, 1, BFacets.make(BFacets.make(BFacets.MIN, 1), BFacets.make(BFacets.MAX, Integer.MAX_VALUE)));

  /**
   * Get the {@code weight} property.
   * @see #weight
   */
  @Override
  public int getWeight() { return getInt(weight); }

  /**
   * Set the {@code weight} property.
   * @see #weight
   */
  @Override
  public void setWeight(int v) { setInt(weight, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInMemoryMessageQueue.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BInMemoryMessageQueue()
  {
  }

  // Sets only the byte cap. The weight keeps its default of 1.
  public BInMemoryMessageQueue( int size )
  {
    setQueueSize( size );
  }

  @Override
  public void started()
    throws Exception
  {
    super.started();

    // Starting discards anything left from an earlier run without completing those futures, unlike
    // stopped, which cancels them through clear.
    queue.clear();
    pendingSet.clear();
    dataSize = 0;
  }

  @Override
  public void stopped()
    throws Exception
  {
    // Cancels the queued and pending futures and any blocked producers' wait before the component
    // stops.
    clear();
    super.stopped();
  }

  @Override
  public void enqueueMessage( MessageWrapper<? extends IMessage> messageWrapper )
  {
    log.finer( () -> "entering enqueueMessage for " + messageWrapper.getMessageId() );

    // The cap is checked before this message's length is added. With queueSize 1024 and dataSize
    // 1000, a 500-byte message is still accepted and dataSize becomes 1500.
    if( isFull() )
    {
      // The failure text names the transport, for example "<type> Transport Queue is full, try
      // again later."; the shared queue of BSingletonInMemoryMessageQueue has no transport config.
      String transportType = getParent() instanceof BTransportConfig ? ( (BTransportConfig) getParent() ).getTransportType() : IN_MEM;
      // The rejection reaches the caller only through the future. Nothing is thrown here.
      messageWrapper.getMessageFuture().completeExceptionally(
        new IOException(
          String.format( "%s %s", transportType, QUEUE_FULL_MESSAGE ) ) );

      log.finer( () -> "exiting enqueueMessage, queue full enqueue failed for " + messageWrapper.getMessageId() );
      return;
    }

    doEnqueue( messageWrapper, "enqueueMessage" );
  }

  @Override
  public void blockingEnqueueMessage( MessageWrapper<? extends IMessage> messageWrapper )
  {
    log.finer( () -> "entering blockingEnqueueMessage for " + messageWrapper.getMessageId() );

    // Fullness is rechecked after each wake-up. A wake-up only means a dequeue happened, and
    // another producer may already have taken the freed space.
    while( isFull() )
    {
      log.fine( () -> "The queue is full, blocking." );

      final CompletableFuture<Void> localEnqueueFuture;

      // Every blocked producer waits on the same future, created by the first producer to find the
      // queue full. One dequeueMessage therefore wakes them all at once.
      synchronized( syncObj )
      {
        if( enqueueFuture == null )
        {
          enqueueFuture = new CompletableFuture<>();
        }

        localEnqueueFuture = enqueueFuture;
      }

      try
      {
        // Each wait lasts at most QUEUE_BLOCKED_TIMEOUT, which is 60 seconds. A timeout is only
        // logged and the loop checks isFull again, so the caller stays here for as long as the
        // queue stays full.
        localEnqueueFuture.get( QUEUE_BLOCKED_TIMEOUT, TimeUnit.SECONDS );
      }
      catch( InterruptedException | CancellationException ex )
      {
        log.log( Level.FINE, "interrupted waiting on enqueue future exiting", ex );
        // An interruption, or clear cancelling the shared future, ends the wait. This message's
        // future is failed instead of the message being enqueued.
        messageWrapper.getMessageFuture().completeExceptionally( ex );
        return;
      }
      catch( ExecutionException ex )
      {
        log.log( Level.FINE, "exception waiting on enqueue future exiting", ex );
        messageWrapper.getMessageFuture().completeExceptionally( ex );
        return;
      }
      catch( TimeoutException ex )
      {
        log.log( Level.FINE,"timeout waiting on enqueue future", ex );
      }
    }
    doEnqueue( messageWrapper, "blockingEnqueueMessage" );
  }

  private void doEnqueue( MessageWrapper<? extends IMessage> messageWrapper, String methodName )
  {
    // Only HTTP request messages get a permission check. It runs on the enqueueing thread before
    // the bytes are counted, so a refused message never takes queue space.
    if( messageWrapper.getMessage() instanceof HttpRequestMessage )
    {
      try
      {
        BHttpTransport.checkPermission( ( (HttpRequestMessage) messageWrapper.getMessage() ) );
      }
      catch( SecurityException ex )
      {
        // caller isn't high enough, stop it now
        messageWrapper.getMessageFuture().completeExceptionally( ex );
        log.finer( () -> "exiting " + methodName + ", caller has insufficient privileges to send HTTP request with id " 
          + messageWrapper.getMessageId() );
        return;
      }
    }

    // The add and the byte count change under the same lock that dequeueMessage uses to subtract
    // and clear uses to reset, so those methods never see a half-done update.
    synchronized( syncObj )
    {
      queue.addLast( messageWrapper );
      // A message's bytes are counted once here and stay counted while it is pending. A retried
      // message is not counted again.
      dataSize += messageWrapper.getMessage().getLength();
    }

    log.finer( () -> "exiting " + methodName + " for " + messageWrapper.getMessageId() );
  }

  @Override
  public MessageWrapper<? extends IMessage> pullMessage()
  {
    log.finer( () ->  "entering pullMessage" );

    // The message leaves the deque, but its bytes stay in dataSize until dequeueMessage. Pulled
    // but unacknowledged messages therefore still count toward isFull.
    MessageWrapper<? extends IMessage> messageWrapper = queue.pollFirst();
    if( messageWrapper == null )
    {
      log.finer( () -> "exiting pullMessage, queue empty" );
      return null;
    }
    // Keyed by message id. A later pulled message with the same id replaces the earlier entry in
    // the map.
    pendingSet.put( messageWrapper.getMessageId(), messageWrapper );
    log.finer( () -> "exiting pullMessage, returning message " + messageWrapper.getMessageId() );
    return messageWrapper;
  }

  @Override
  public void retryMessage( String messageId )
  {
    log.finer( () -> "entering retryMessage for " + messageId );

    boolean messageFound = false;
    // Only pending messages can be retried. An id still waiting in the deque, or already dequeued,
    // is only logged as not found.
    MessageWrapper<? extends IMessage> messageWrapper = pendingSet.remove( messageId );
    if( messageWrapper != null )
    {
      // Head insertion makes the retried message the next one pulled. With B and C queued,
      // retrying A gives the order A, B, C.
      queue.addFirst( messageWrapper );
      messageFound = true;
    }
    if( messageFound )
    {
      log.finer( () -> "exiting retryMessage, message requeued for " + messageId );
    }
    else
    {
      log.finer( () -> "exiting retryMessage, message not found for " + messageId );
    }
  }

  @Override
  public void dequeueMessage( String messageId )
  {
    log.finer( () -> "entering dequeueMessage for " + messageId );

    // Acknowledges a pulled message. If the id is not pending, nothing changes and no producer is
    // woken.
    MessageWrapper<? extends IMessage> messageWrapper = pendingSet.remove( messageId );
    if( messageWrapper != null )
    {
      synchronized( syncObj )
      {
        // For example, dataSize 3000 minus a 1200-byte message leaves 1800.
        dataSize -= messageWrapper.getMessage().getLength();

        // This error condition should be rare. When it happens, we'll reset our byte counter and recalculate our size.
        if( dataSize < 0 )
        {
          // The rebuild sums the lengths of every queued and pending message while holding the
          // lock. The count of these events and the total rebuild time, measured with Clock.ticks,
          // are shown by spy.
          queueDataSizeErrorCount += 1L;

          long start = Clock.ticks();

          // Reset our byte counter
          dataSize = 0;

          // Recalculate our size
          for( MessageWrapper<? extends IMessage> wrapper : queue )
          {
            dataSize += wrapper.getMessage().getLength();
          }
          for( MessageWrapper<? extends IMessage> wrapper : pendingSet.values() )
          {
            dataSize += wrapper.getMessage().getLength();
          }

          // Store our time spent recalculating to update the error metrics
          long recalcTime = ( Clock.ticks() - start );

          // Warn that this error has occurred to let the user know
          log.warning( () -> String.format( "BMessageQueue, dataSize below zero recalculated queue size in %d ms.", recalcTime ) );

          // Track the total time we've spent recalculating the Queue Data Size
          totalQueueDataSizeRecalculationTime += recalcTime;
        }

        // Completing and then nulling the shared future wakes every producer in
        // blockingEnqueueMessage to recheck isFull. The next producer to find the queue full
        // creates a fresh future.
        if( enqueueFuture != null )
        {
          log.finer( "Completing blocking future." );
          enqueueFuture.complete( null );
          enqueueFuture = null;
        }
      }
      log.finer( () -> "exiting dequeueMessage, for " + messageId );
    }
    else
    {
      log.finer( () -> "exiting dequeueMessage, message not found for " + messageId );
    }
  }

  @Override
  public void clear()
  {
    log.finer( () -> "entering clear" );

    synchronized( syncObj )
    {
      // Every future is cancelled with interruption before the collections are emptied, so anyone
      // waiting on a response gets a CancellationException.
      for( MessageWrapper<? extends IMessage> wrapper : queue )
      {
        log.finest( () -> "removing queued message with id " + wrapper.getMessageId() );
        CompletableFuture<IMessageResponse> iMessageResponseCompletableFuture = wrapper.getMessageFuture();
        if( iMessageResponseCompletableFuture != null )
        {
          iMessageResponseCompletableFuture.cancel( true );
        }
        else
        {
          log.info( "Clearing message queue and found message without future." );
        }
      }
      for( MessageWrapper<? extends IMessage> wrapper : pendingSet.values() )
      {
        log.finest( () -> "removing pending message with id " + wrapper.getMessageId() );
        CompletableFuture<IMessageResponse> iMessageResponseCompletableFuture = wrapper.getMessageFuture();
        if( iMessageResponseCompletableFuture != null )
        {
          iMessageResponseCompletableFuture.cancel( true );
        }
        else
        {
          log.info( "Clearing pending messages and found message without future." );
        }
      }

      queue.clear();
      pendingSet.clear();
      dataSize = 0;

      // Cancelling the wait future sends each blocked producer into its CancellationException
      // branch, which fails that producer's own message.
      if( enqueueFuture != null )
      {
        enqueueFuture.cancel( true );
        enqueueFuture = null;
      }
    }
    log.finer( () -> "exiting clear" );
  }

  @Override
  public boolean isEmpty()
  {
    // Only the deque is checked, so a queue holding only pending messages reports empty.
    return queue.isEmpty();
  }

  @Override
  public int getQueuedMessageCount()
  {
    return queue.size();
  }

  @Override
  public int getPendingMessageCount()
  {
    return pendingSet.size();
  }

  @Override
  public boolean isFull()
  {
    // Pending bytes count toward fullness. With queueSize 1024 and dataSize 1024, 1024 <= 1024 is
    // true.
    return getQueueSize() <= dataSize;
  }

  @Override
  public boolean isBlocked()
  {
    // Stays true from the moment a full producer creates the wait future until a dequeueMessage or
    // clear releases it.
    return ( enqueueFuture != null );
  }

  @Override
  public void spy( SpyWriter out )
    throws Exception
  {
    out.startProps( "Message Queue" );
    out.prop( "Queued messages", queue.size() );
    out.prop( "Pending messages", pendingSet.size() );
    out.prop( "Current queue data size (bytes)", dataSize );
    out.prop( "Queue Data Size Error Count", queueDataSizeErrorCount );
    out.prop( "Total Queue Data Size Recalculation time (ms)", totalQueueDataSizeRecalculationTime );
    out.endProps();
    super.spy( out );
  }

  @Override
  public String toString( Context cx )
  {
    try
    {
      if( !isMounted() )
      {
        return IN_MEM;
      }

      // Gives "<great-grandparent name>:<transportType>:In-Mem-MsgQ". A failed cast or a missing
      // ancestor falls back to the plain label.
      return getParent().getParent().getParent().getName() + COLON
             + ( (BTransportConfig) getParent() ).getTransportType()
             + COLON + IN_MEM;
    }
    catch( Exception e )
    {
      return IN_MEM;
    }
  }


  // Messages waiting to be pulled, oldest at the head. Retried messages re-enter at the head.
  private final ConcurrentLinkedDeque<MessageWrapper<? extends IMessage>> queue = new ConcurrentLinkedDeque<>();

  // Messages pulled but not yet dequeued or retried, keyed by message id.
  private final Map<String, MessageWrapper<? extends IMessage>> pendingSet = new ConcurrentHashMap<>();

  // Guards writes to dataSize and the lifecycle of enqueueFuture.
  private final Object syncObj = new Object();
  // Non-null only while at least one producer is blocked waiting for space.
  private CompletableFuture<Void> enqueueFuture;

  // Sum of getLength over queued and pending messages. It is written under syncObj and read
  // without the lock by isFull and spy.
  private long dataSize;
  private long queueDataSizeErrorCount;
  private long totalQueueDataSizeRecalculationTime;

  private static final String IN_MEM = "In-Mem-MsgQ";
  private static final char COLON = ':';

  private final static Logger log = Logger.getLogger( "cloudLink.queue.inMemory" );
}
