/*
 * Lets any number of component instances front one process-wide BInMemoryMessageQueue held in a
 * static field. Each started instance increments a static count, and the first creates and starts
 * the shared queue. Each stopped instance decrements the count, and the last one stops and
 * discards the queue, which cancels whatever is still queued or pending. Every queue operation is
 * forwarded to the shared queue, read once into a local. This component's own queueSize and weight
 * properties are never passed to the shared queue, which keeps its default byte cap.
 */
package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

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
public class BSingletonInMemoryMessageQueue extends BAbstractMessageQueue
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
  public static final Type TYPE = Sys.loadType(BSingletonInMemoryMessageQueue.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void started() throws Exception
  {
    super.started();
    // The lock makes the count change and the create or destroy decision one step, so two
    // instances starting together cannot both create a queue.
    synchronized( syncObject )
    {
      instances++;
      if( queue == null )
      {
        // The shared queue is created with no parent. Calling started directly resets its deque,
        // pending map and byte count.
        queue = new BInMemoryMessageQueue();
        queue.start();
        queue.started();
      }
    }
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    synchronized( syncObject )
    {
      // The queue is destroyed when the count returns to zero, so this relies on each started
      // instance being stopped exactly once.
      instances--;
      if( instances == 0 && queue != null )
      {
        // Its stopped runs clear, cancelling every queued and pending message future and any
        // producer blocked for space.
        queue.stop();
        queue.stopped();
        queue = null;
      }
    }
  }

  @Override
  public void enqueueMessage( MessageWrapper<? extends IMessage> message )
  {
    // The volatile field is read once, so the null check and the call use the same queue even if
    // the last instance nulls the field in between. Such a call then reaches a stopped, cleared
    // queue.
    BInMemoryMessageQueue sharedQueue = queue;
    if( sharedQueue != null )
    {
      // With no shared queue, the message is neither enqueued nor failed, and its future is left
      // untouched.
      sharedQueue.enqueueMessage( message );
    }
  }

  @Override
  public void blockingEnqueueMessage( MessageWrapper<? extends IMessage> messageWrapper )
  {
    BInMemoryMessageQueue sharedQueue = queue;
    if( sharedQueue != null )
    {
      sharedQueue.blockingEnqueueMessage( messageWrapper );
    }
  }

  @Override
  public MessageWrapper<? extends IMessage> pullMessage()
  {
    BInMemoryMessageQueue sharedQueue = queue;
    if( sharedQueue != null )
    {
      return sharedQueue.pullMessage();
    }
    // Returning null here looks the same to the caller as an empty queue.
    return null;
  }

  @Override
  public void retryMessage( String messageId )
  {
    BInMemoryMessageQueue sharedQueue = queue;
    if( sharedQueue != null )
    {
      sharedQueue.retryMessage( messageId );
    }
  }

  @Override
  public void dequeueMessage( String messageId )
  {
    BInMemoryMessageQueue sharedQueue = queue;
    if( sharedQueue != null )
    {
      sharedQueue.dequeueMessage( messageId );
    }
  }

  @Override
  public void clear()
  {
    BInMemoryMessageQueue sharedQueue = queue;
    if( sharedQueue != null )
    {
      sharedQueue.clear();
    }
  }

  @Override
  public boolean isEmpty()
  {
    BInMemoryMessageQueue sharedQueue = queue;
    if( sharedQueue != null )
    {
      return sharedQueue.isEmpty();
    }
    // Without a shared queue, nothing is held.
    return true;
  }

  @Override
  public int getQueuedMessageCount()
  {
    BInMemoryMessageQueue sharedQueue = queue;
    if( sharedQueue != null )
    {
      return sharedQueue.getQueuedMessageCount();
    }
    return 0;
  }

  @Override
  public int getPendingMessageCount()
  {
    BInMemoryMessageQueue sharedQueue = queue;
    if( sharedQueue != null )
    {
      return sharedQueue.getPendingMessageCount();
    }
    return 0;
  }

  @Override
  public boolean isFull()
  {
    BInMemoryMessageQueue sharedQueue = queue;
    if( sharedQueue != null )
    {
      return sharedQueue.isFull();
    }
    // Without a shared queue this reports full, while isEmpty reports true and the message counts
    // are zero.
    return true;
  }

  @Override
  public boolean isBlocked()
  {
    BInMemoryMessageQueue sharedQueue = queue;
    if( sharedQueue != null )
    {
      return sharedQueue.isBlocked();
    }
    return false;
  }

  // The lock for instances and for creating or discarding the queue. It is static because the
  // queue it guards is shared.
  private static final Object syncObject = new Object();
  // Volatile so the forwarding methods can read it without taking syncObject.
  private static volatile BInMemoryMessageQueue queue;
  // The number of started instances. It is read and written only under syncObject.
  private static int instances;
}
