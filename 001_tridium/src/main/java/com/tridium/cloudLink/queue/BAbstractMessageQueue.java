package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractMessageQueue represents the abstract base class for a message queue.   A implementation
 * should provide the abilitiy to enqueue and process messages, pull the next message to send, and
 * requeue and remove messages.  The ability to retrieve queued and pending message counts and also
 * the ability to retry messages should also be provided.
 *
 */
@NiagaraType
public abstract class BAbstractMessageQueue
  extends BComponent
{
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Message sizes and limits in this hierarchy are counted in bytes of message length, not in
   * number of messages.
   */
  public static final Type TYPE = Sys.loadType(BAbstractMessageQueue.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public abstract void enqueueMessage( MessageWrapper<? extends IMessage> message );

  /**
   * Unlike enqueueMessage, waits while the queue is full instead of failing the message's future.
   */
  public abstract void blockingEnqueueMessage( MessageWrapper<? extends IMessage> message );

  /**
   * A pulled message stays pending until retryMessage puts it back or dequeueMessage releases it
   * by id.
   */
  public abstract MessageWrapper<? extends IMessage> pullMessage();

  public abstract void retryMessage( String messageId );

  public abstract void dequeueMessage( String messageId );

  /**
   * The size is a byte budget that is compared against the summed length of queued and pending
   * messages.
   */
  public abstract void setQueueSize( long size );

  public abstract long getQueueSize();

  public abstract void setWeight( int weight );

  public abstract int getWeight();

  public abstract void clear();

  public abstract boolean isEmpty();

  public abstract int getQueuedMessageCount();

  public abstract int getPendingMessageCount();

  public abstract boolean isFull();

  public abstract boolean isBlocked();

  /**
   * Implementations put the transport type in front of this text.
   */
  public static final String QUEUE_FULL_MESSAGE = "Transport Queue is full, try again later.";


  protected static final int QUEUE_FULL_SLEEP_DELAY = 1000;
  /**
   * Seconds a blocked enqueue waits before checking again whether the queue is still full.
   */
  protected static final int QUEUE_BLOCKED_TIMEOUT = 60;


}
