package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.channel.BCommandsChannel;
import com.tridium.cloudLink.command.CommandRequest;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Manages commands in a particular priority level.
 */
@NiagaraType
@NiagaraProperty(
  name = "priority",
  type = "BInteger",
  defaultValue = "BInteger.make(LOWEST_PRIORITY)",
  facets = { @Facet( name = "BFacets.MIN", value = "HIGHEST_PRIORITY" ),
    @Facet( name = "BFacets.MAX", value = "LOWEST_PRIORITY" ) }
)
public abstract class BAbstractCommandQueue extends BComponent
{
  // Lower numbers mean higher priority, so 0 is the most urgent level and 255 the least.
  private static final int HIGHEST_PRIORITY = 0;
  private static final int LOWEST_PRIORITY = 255;

  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Property "priority"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code priority} property.
   * @see #getPriority
   * @see #setPriority
   */
  public static final Property priority = newProperty(0, ((BInteger)BInteger.make(LOWEST_PRIORITY).as(BInteger.class)).getInt(), BFacets.make(BFacets.make(BFacets.MIN, HIGHEST_PRIORITY), BFacets.make(BFacets.MAX, LOWEST_PRIORITY)));

  /**
   * Get the {@code priority} property.
   * @see #priority
   */
  public int getPriority() { return getInt(priority); }

  /**
   * Set the {@code priority} property.
   * @see #priority
   */
  public void setPriority(int v) { setInt(priority, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractCommandQueue.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void changed( Property prop, Context context )
  {
    // Ignore property changes made before the component runs, such as while it is being loaded, so
    // the channel is not asked to reorder queues it has not yet built.
    if( !isRunning() )
    {
      return;
    }

    // Only a priority change can alter the order of the channel's queues, so other properties do
    // not trigger a rebuild.
    if( priority.equals( prop ) )
    {
      // The cast holds because isParentLegal admits only a BCommandsChannel parent; the parent is
      // null once the queue is removed.
      BCommandsChannel channel = (BCommandsChannel) getParent();
      if( channel != null )
      {
        channel.updatePriorityQueues();
      }
    }
  }

  // Queues are ordered by the channel that owns them, so they may live only under a
  // BCommandsChannel.
  @Override
  public boolean isParentLegal( BComponent parent )
  {
    return parent instanceof BCommandsChannel;
  }

  /**
   * Add the command to the command queue.
   * @return true if enqueued, false if the queue is full
   */
  public abstract boolean enqueue( CommandRequest command );

  /**
   * Get the command at the front of the queue.
   * Remove it from the queue if it is present.
   * @return the command or null if the queue is empty
   */
  public abstract CommandRequest dequeue();

  /**
   * Remove the command from the queue if it is present.
   * @return true if removed, false if not present
   */
  public abstract boolean dequeue( CommandRequest command );

  /**
   * Get the next command that's ready to be executed.
   */
  public abstract CommandRequest getNextToExecute();

  /**
   * Get a count of the commands in this queue.
   * @return a count of commands in the queue
   */
  public abstract int getQueueSize();

  // Gives callers the bounds of the priority range without exposing the constants.
  public static int getHighestPriority() {return HIGHEST_PRIORITY;}

  public static int getLowestPriority() {return LOWEST_PRIORITY;}
}
