package com.tridium.cloudLink.points;

import com.tridium.cloudLink.channel.BPointsChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * A point export policy selects the points to export with its ord query (for example
 * "station:|slot:/|neql:n:point and not nc:excluded") and, each time it executes, sends their
 * current values through the points channel. While the channel sends, the policy is the iterator
 * over the selected points.
 */
@NiagaraType
@NiagaraProperty(
  name = "query",
  type = "BOrd",
  defaultValue = "BOrd.NULL"
)
public class BPointExportPolicy
  extends BAbstractDescriptor
  implements Iterator<BIObject>
{

//region Property "query"

  /**
   * Slot for the {@code query} property.
   * The ord whose result is the set of points this policy exports; a null ord selects none.
   * @see #getQuery
   * @see #setQuery
   */
  public static final Property query = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code query} property.
   * @see #query
   */
  public BOrd getQuery() { return (BOrd)get(query); }

  /**
   * Set the {@code query} property.
   * @see #query
   */
  public void setQuery(BOrd v) { set(query, v, null); }

//endregion Property "query"

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointExportPolicy.class);

//endregion Type

  public BPointExportPolicy() {}

  /**
   * A new policy with a null query, which selects no points until the user sets one.
   */
  public static BPointExportPolicy make()
  {
    return new BPointExportPolicy();
  }

  /**
   * A new policy selecting the points found by the given ord.
   */
  public static BPointExportPolicy make(String queryOrd)
  {
    BPointExportPolicy policy = new BPointExportPolicy();
    policy.setQuery(BOrd.make(queryOrd));
    return policy;
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BPointExportPolicyContainer;
  }

//region Execute

  /**
   * Execute runs on the container's export worker, so at most maxConcurrentExportExecutions
   * exports run at once. Without a started container it is posted as usual.
   */
  @Override
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    BComplex parent = getParent();
    if (parent instanceof BPointExportPolicyContainer && ((BPointExportPolicyContainer)parent).asyncWorkQueue != null)
    {
      setState(BDescriptorState.pending);
      ((BPointExportPolicyContainer)parent).asyncWorkQueue.enqueue(new Invocation(this, action, arg, cx));
      return null;
    }
    return super.postExecute(action, arg, cx);
  }

  @Override
  public void doExecute()
  {
    // One export of this policy at a time: the policy itself is the iterator the channel reads.
    synchronized (executeLock)
    {
      if (!isRunning())
      {
        setState(BDescriptorState.idle);
        return;
      }

      BPointsChannel channel = getChannel();
      if (channel == null)
      {
        executeFail("Points channel not found");
        return;
      }

      executeInProgress();

      String failure;
      try
      {
        failure = export(channel);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        failure = "Point export was interrupted";
      }
      catch (TimeoutException e)
      {
        failure = "No response to the point export after " + SEND_TIMEOUT_MINUTES + " minutes";
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, "Point export failed: " + e, log.isLoggable(Level.FINE) ? e : null);
        failure = "Point export failed: " + e.getMessage();
      }

      if (failure == null)
      {
        executeOk();
      }
      else
      {
        String reason = failure;
        log.fine(() -> "Point export policy " + getName() + ": " + reason);
        executeFail(reason);
      }
    }
  }

  /**
   * Sends the values of the selected points through the channel.
   *
   * @return null when every message was sent, otherwise why the export failed.
   */
  protected String export(BPointsChannel channel)
    throws Exception
  {
    points = selectPoints().iterator();
    try
    {
      return awaitSent(channel.sendPoints(this));
    }
    finally
    {
      points = Collections.emptyIterator();
    }
  }

  /**
   * Waits for the channel's futures.
   *
   * @return null when all completed with true, otherwise why a message was not sent.
   */
  protected static String awaitSent(List<CompletableFuture<Boolean>> futures)
    throws InterruptedException, TimeoutException
  {
    long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(SEND_TIMEOUT_MINUTES);
    for (CompletableFuture<Boolean> future : futures)
    {
      try
      {
        Boolean sent = future.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        if (sent == null || !sent)
        {
          return "Point values were not sent to the cloud";
        }
      }
      catch (ExecutionException e)
      {
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
      }
    }
    return null;
  }

  /**
   * The objects the query resolves to: the rows of a table result (a neql or bql query), or the
   * single object an ord to a component gives.
   */
  protected List<BIObject> selectPoints()
  {
    List<BIObject> selected = new ArrayList<>();
    BOrd ord = getQuery();
    if (ord == null || ord.isNull())
    {
      return selected;
    }

    BObject result = ord.get(Sys.getStation());
    if (result instanceof BITable)
    {
      try (TableCursor<?> cursor = ((BITable<?>)result).cursor())
      {
        while (cursor.next())
        {
          Object row = cursor.get();
          if (row instanceof BIObject)
          {
            selected.add((BIObject)row);
          }
        }
      }
    }
    else if (result != null)
    {
      selected.add(result);
    }
    return selected;
  }

//endregion Execute

//region Iterator

  @Override
  public boolean hasNext()
  {
    return points.hasNext();
  }

  @Override
  public BIObject next()
  {
    return points.next();
  }

//endregion Iterator

//region Status

  /**
   * Disabled while this policy is not enabled or its channel is disabled; fault while the last
   * failure is newer than the last success. Other status bits are kept.
   */
  @Override
  public void updateStatus()
  {
    int newStatus = getStatus().getBits();

    BPointsChannel channel = getChannel();
    if (!getEnabled() || (channel != null && channel.getStatus().isDisabled()))
    {
      newStatus |= BStatus.DISABLED;
    }
    else
    {
      newStatus &= ~BStatus.DISABLED;
    }

    if (!getLastFailure().isNull() && getLastFailure().isAfter(getLastSuccess()))
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      newStatus &= ~BStatus.FAULT;
    }

    if (newStatus != getStatus().getBits())
    {
      setStatus(BStatus.make(newStatus));
    }
  }

  /**
   * The points channel holding this policy's container, or null while unparented.
   */
  public BPointsChannel getChannel()
  {
    BComplex container = getParent();
    BComplex channel = container == null ? null : container.getParent();
    return channel instanceof BPointsChannel ? (BPointsChannel)channel : null;
  }

//endregion Status

  private static final long SEND_TIMEOUT_MINUTES = 10;

  protected static final Logger log = Logger.getLogger("cloudLink.channel.point");

  private final Object executeLock = new Object();
  private volatile Iterator<BIObject> points = Collections.emptyIterator();
}
