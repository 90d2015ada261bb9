package com.tridium.cloudLink.points;

import com.tridium.cloudLink.channel.BPointsChannel;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The change-of-value export policy subscribes to the points its query selects and records every
 * change of a point's out value as a {@link CovRecord}. Each execution sends the recorded changes
 * through the points channel; changes that could not be sent are kept for the next execution
 * (retryFailedExports re-runs a policy in fault).
 */
@NiagaraType
public class BPointCovExportPolicy
  extends BPointExportPolicy
{

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointCovExportPolicy.class);

//endregion Type

  public BPointCovExportPolicy() {}

//region Lifecycle

  @Override
  public void stationStarted()
    throws Exception
  {
    super.stationStarted();
    updateSubscriptions();
  }

  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();
    unsubscribeAll();
  }

  @Override
  public void changed(Property property, Context cx)
  {
    super.changed(property, cx);
    if (isRunning() && (property.equals(query) || property.equals(enabled)))
    {
      updateSubscriptions();
    }
  }

//endregion Lifecycle

//region Execute

  /**
   * Sends the changes recorded since the last execution. The subscriptions are renewed first, so
   * points added to the station since then are watched from now on.
   */
  @Override
  protected String export(BPointsChannel channel)
    throws Exception
  {
    updateSubscriptions();

    CovRecord[] batch;
    synchronized (records)
    {
      batch = records.toArray(new CovRecord[0]);
      records.clear();
    }
    if (batch.length == 0)
    {
      return null;
    }

    String failure;
    try
    {
      failure = awaitSent(channel.sendPoints(batch));
    }
    catch (Exception e)
    {
      restore(batch);
      throw e;
    }
    if (failure != null)
    {
      restore(batch);
    }
    return failure;
  }

  // Unsent changes go back ahead of the ones recorded meanwhile, so the order stays by time.
  private void restore(CovRecord[] batch)
  {
    synchronized (records)
    {
      List<CovRecord> all = new ArrayList<>(batch.length + records.size());
      for (CovRecord record : batch)
      {
        all.add(record);
      }
      all.addAll(records);
      records.clear();
      records.addAll(all);
    }
  }

//endregion Execute

//region Subscriptions

  /**
   * Watches the points the query selects while this policy runs and is enabled, and nothing
   * otherwise.
   */
  protected synchronized void updateSubscriptions()
  {
    Set<BComponent> wanted = new HashSet<>();
    if (isRunning() && getEnabled() && Sys.isStationStarted())
    {
      try
      {
        for (BIObject object : selectPoints())
        {
          if (object instanceof BControlPoint)
          {
            wanted.add((BComponent)object);
          }
        }
      }
      catch (Exception e)
      {
        log.warning(() -> "Change of value policy " + getName() + " cannot resolve its query " + getQuery() + ": " + e);
      }
    }

    for (BComponent point : new ArrayList<>(subscribed))
    {
      if (!wanted.contains(point))
      {
        subscriber.unsubscribe(point);
        subscribed.remove(point);
      }
    }
    for (BComponent point : wanted)
    {
      if (subscribed.add(point))
      {
        subscriber.subscribe(point);
      }
    }
  }

  private synchronized void unsubscribeAll()
  {
    for (BComponent point : subscribed)
    {
      subscriber.unsubscribe(point);
    }
    subscribed.clear();
  }

  private void pointChanged(BComponentEvent event)
  {
    if (event.getId() != BComponentEvent.PROPERTY_CHANGED || !(event.getSourceComponent() instanceof BControlPoint))
    {
      return;
    }
    if (!BControlPoint.out.getName().equals(event.getSlot().getName()))
    {
      return;
    }

    BControlPoint point = (BControlPoint)event.getSourceComponent();
    String id = getPointId(point);
    if (id == null)
    {
      return;
    }

    BStatusValue value = (BStatusValue)point.getOutStatusValue().newCopy();
    synchronized (records)
    {
      // Only a change counts: a value equivalent to the last one recorded for the point is skipped.
      BStatusValue last = lastValues.get(id);
      if (last != null && last.equivalent(value))
      {
        return;
      }
      lastValues.put(id, value);
      records.add(new CovRecord(id, OffsetDateTime.now(), value));
    }
  }

  /**
   * The point's cloud id, or else the last part of its nav ord, the same id a snapshot export
   * gives the point.
   */
  private static String getPointId(BControlPoint point)
  {
    String id = CloudLinkTagUtil.getCloudIdString(point).orElse(null);
    if (id == null)
    {
      BOrd navOrd = point.getNavOrd();
      if (navOrd != null)
      {
        OrdQuery[] parts = navOrd.parse();
        id = parts[parts.length - 1].toString();
      }
    }
    return id;
  }

//endregion Subscriptions

  private final Subscriber subscriber = Subscriber.make(this::pointChanged);
  private final Set<BComponent> subscribed = new HashSet<>();
  private final List<CovRecord> records = new ArrayList<>();
  private final Map<String, BStatusValue> lastValues = new HashMap<>();
}
