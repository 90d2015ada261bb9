/*
 * Keeps one priority level's command requests in an in-memory deque in arrival order, capped in
 * count by the maxSize property (default 20, facets 1 to 1024). enqueue refuses a request once the
 * cap is reached. dequeue either takes the head or removes a given request. getNextToExecute scans
 * from the head for the first request still in the Enqueued status and leaves it in place, so a
 * request stays counted until it is dequeued. toString builds a label from the component tree when
 * mounted.
 */
package com.tridium.cloudLink.queue;

import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.command.BCommandStatus;
import com.tridium.cloudLink.command.CommandRequest;

import java.util.concurrent.ConcurrentLinkedDeque;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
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
  name = "maxSize",
  type = "BInteger",
  defaultValue = "BInteger.make(20)",
  facets = { @Facet( name = "BFacets.MIN", value = "1" ),
    @Facet( name = "BFacets.MAX", value = "1024" ) }
)
public class BInMemoryCommandQueue extends BAbstractCommandQueue
{

  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Property "maxSize"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code maxSize} property.
   * @see #getMaxSize
   * @see #setMaxSize
   */
  public static final Property maxSize = newProperty(0, ((BInteger)BInteger.make(20).as(BInteger.class)).getInt(), BFacets.make(BFacets.make(BFacets.MIN, 1), BFacets.make(BFacets.MAX, 1024)));

  /**
   * Get the {@code maxSize} property.
   * @see #maxSize
   */
  public int getMaxSize() { return getInt(maxSize); }

  /**
   * Set the {@code maxSize} property.
   * @see #maxSize
   */
  public void setMaxSize(int v) { setInt(maxSize, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInMemoryCommandQueue.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public boolean enqueue( CommandRequest command )
  {
    // The lock makes the size check and the add one step, so two callers racing at maxSize-1
    // cannot both add. The other methods rely on the deque's own thread safety and do not take
    // this lock.
    synchronized( queue )
    {
      // With maxSize 20 and 20 requests held, 20 < 20 is false and the call returns false.
      // Lowering maxSize below the current count keeps the existing requests and refuses only new
      // ones.
      if( queue.size() < getMaxSize() )
      {
        queue.add( command );
        return true;
      }
    }
    return false;
  }

  @Override
  public CommandRequest dequeue()
  {
    // pollFirst already returns null on an empty deque, so this check only short-cuts that case.
    if( queue.isEmpty() )
    {
      return null;
    }
    return queue.pollFirst();
  }

  @Override
  public boolean dequeue( CommandRequest command )
  {
    // Matching uses CommandRequest.equals, and only the first matching element is removed.
    return queue.remove( command );
  }

  @Override
  public CommandRequest getNextToExecute()
  {
    // Iteration over ConcurrentLinkedDeque never throws on concurrent change, but it may miss or
    // see requests added or removed during the scan. Requests ahead of the first Enqueued one are
    // skipped, not removed.
    for( CommandRequest req : queue )
    {
      if( req.getStatus() == BCommandStatus.Enqueued )
      {
        return req;
      }
    }
    return null;
  }

  @Override
  public int getQueueSize()
  {
    return queue.size();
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

      // Joins the great-grandparent's name and the parent's transport type, giving
      // "<name>:<transportType>:In-Mem-CmdQ". If the parent is not a BTransportConfig, or an
      // ancestor is missing, the cast or call throws and the catch returns the plain label.
      return getParent().getParent().getParent().getName() + COLON +
        ( (BTransportConfig) getParent() ).getTransportType() + COLON + IN_MEM;
    }
    catch( Exception e )
    {
      return IN_MEM;
    }
  }

  // Shared by every method. The head is the oldest request.
  private final ConcurrentLinkedDeque<CommandRequest> queue = new ConcurrentLinkedDeque<>();

  private static final String IN_MEM = "In-Mem-CmdQ";
  private static final String COLON = ":";
}
