/*
 * Forwards Niagara events to a cloud events channel, either one at a time or in batches. The
 * channel comes from the Cloud Connection Service named by the cloudConnectionService ord. If that
 * ord is null, the only such service is used when exactly one exists. With batching on,
 * eventReceived queues events in a fixed-size array and schedules a one-shot timer when the first
 * event is queued. The batch goes out when the array fills or the timer fires the sendBatchEvents
 * action, whichever comes first. changed() resizes or flushes the queue when the batching
 * properties change, holding eventBatchLock while it swaps or empties the array.
 */
package com.tridium.cloudLink.event;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BEventsChannel;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.baja.event.BEvent;
import javax.baja.event.BEventRecipient;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "cloudConnectionService",
    type = "BOrd",
    defaultValue = "BOrd.NULL",
    facets = {
      @Facet(
        name = "BFacets.TARGET_TYPE",
        value = "BString.make(\"baja:Component\")"
      )
    }
  ),
  @NiagaraProperty(
    name = "enableBatchEvents",
    type = "boolean",
    defaultValue = "true",
    facets = {
      @Facet(name = "BFacets.TRUE_TEXT", value = "\"%lexicon(cloudLink:events.batch.enabled)%\""),
      @Facet(name = "BFacets.FALSE_TEXT", value = "\"%lexicon(cloudLink:events.batch.disabled)%\"")
    }
  ),
  @NiagaraProperty(
    name = "eventBatchDelay",
    type = "BRelTime",
    defaultValue = "BRelTime.make(30000)"
  ),
  @NiagaraProperty(
    name = "eventBatchSize",
    type = "int",
    defaultValue = "100",
    facets = {
          @Facet(name = "BFacets.MIN", value = "2"),
          @Facet(name = "BFacets.MAX", value = "512")
      }
  ),
  @NiagaraProperty(
          name = "sendFailWarnInterval",
          type = "BRelTime",
          defaultValue = "BRelTime.makeHours(1)",
          flags = 5
  ),
  @NiagaraProperty(
          name = "lastSentToCloud",
          type = "BAbsTime",
          defaultValue = "BAbsTime.NULL",
          flags = 257
  )
})
@NiagaraAction(
        name = "sendBatchEvents",
        flags = 4
)
public class BCloudLinkEventRecipient extends BEventRecipient
{
  public static final Property cloudConnectionService = newProperty(0, BOrd.NULL,
    BFacets.make("targetType", BString.make("baja:Component")));

  public BOrd getCloudConnectionService() {
    return (BOrd) get(cloudConnectionService);
  }

  public void setCloudConnectionService(BOrd v) {
    set(cloudConnectionService, v, null);
  }

  public static final Property enableBatchEvents = newProperty(0, true,
    BFacets.make(BFacets.make("trueText", "%lexicon(cloudLink:events.batch.enabled)%"),
      BFacets.make("falseText", "%lexicon(cloudLink:events.batch.disabled)%")));

  public boolean getEnableBatchEvents() {
    return getBoolean(enableBatchEvents);
  }

  public void setEnableBatchEvents(boolean v) {
    setBoolean(enableBatchEvents, v, null);
  }

  // Time from the first queued event to the timer-driven flush; 30000 ms is 30 seconds.
  public static final Property eventBatchDelay = newProperty(0, BRelTime.make(30000L), null);

  public BRelTime getEventBatchDelay() {
    return (BRelTime) get(eventBatchDelay);
  }

  public void setEventBatchDelay(BRelTime t) {
    set(eventBatchDelay, t, null);
  }

  // Capacity of the pendingEvents array. A batch is sent as soon as this many events are queued.
  public static final Property eventBatchSize = newProperty(0, 100,
    BFacets.make(BFacets.make("min", 2), BFacets.make("max", 512)));

  public int getEventBatchSize() {
    return getInt(eventBatchSize);
  }

  public void setEventBatchSize(int v) {
    setInt(eventBatchSize, v, null);
  }

  public static final Property sendFailWarnInterval = newProperty(5, BRelTime.makeHours(1), null);

  public BRelTime getSendFailWarnInterval() {
    return (BRelTime)get(sendFailWarnInterval);
  }

  public void setSendFailWarnInterval(BRelTime v) {
    set(sendFailWarnInterval, v, null);
  }

  public static final Property lastSentToCloud = newProperty(257, BAbsTime.NULL, null);

  public BAbsTime getLastSentToCloud() {
    return (BAbsTime) get(lastSentToCloud);
  }

  public void setLastSentToCloud(BAbsTime v) {
    set(lastSentToCloud, v, null);
  }

  // Handled by doSendBatchEvents, which the batch timer scheduled in eventReceived invokes.
  public static final Action sendBatchEvents = newAction(4, null);

  public void sendBatchEvents() {
    invoke(sendBatchEvents, null, null);
  }

  /////////////////////////////////////////////////////////////////
  // Type
  /////////////////////////////////////////////////////////////////

  public Type getType() {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BCloudLinkEventRecipient.class);

  ////////////////////////////////////////////////////////////////
  // Component Lifecycle
  ////////////////////////////////////////////////////////////////

  @Override
  public void started() {
    // Resolution can fail and leave connectionService null, so the check below logs it instead of
    // throwing.
    resolveChannel();
    if (connectionService == null || connectionService.isFatalFault()) {
      log.severe("The Cloud Connection Service is missing or is in fatal fault. Check the host license.");
    }

    // Seeds the timestamp only on first start, so a value that is already stored survives
    // restarts.
    if (getLastSentToCloud() == BAbsTime.NULL) {
      setLastSentToCloud(BAbsTime.now());
    }

    if (getEnableBatchEvents()) {
      // With batching disabled the array stays null, and nothing is queued.
      pendingEvents = new BEvent[getEventBatchSize()];
    }

  }

  @Override
  public void changed(Property p, Context c) {
    if (!isRunning()) {
      return;
    }
    if (p.equals(cloudConnectionService)) {
      resolveChannel();
    }
    if (enableBatchEvents.equals(p)) {
      if (getEnableBatchEvents()) {
        // A fresh empty queue. Any older array is simply replaced, so its count is reset with it.
        pendingEvents = new BEvent[getEventBatchSize()];
        pendingEventCount = 0;
      } else {
        // make sure any pending events get sent
        if (pendingEventCount > 0) {
          // Flush the queue before dropping the array. With nothing queued, the array stays
          // allocated. The lock is taken twice because a successful batch send releases one hold.
          eventBatchLock.lock();
          eventBatchLock.lock();
          try {
            doSendBatchEvents();
            pendingEvents = null;
          } finally {
            eventBatchLock.unlock();
            if (eventBatchLock.isHeldByCurrentThread()) {
              eventBatchLock.unlock();
            }
          }
        }
      }
    } else if (eventBatchSize.equals(p)) {
      // Shrinking below the queued count would not fit the copy below. For example, with 50 queued
      // and a new size of 20, the 50 are sent first and the count drops to 0.
      if (pendingEventCount > getEventBatchSize()) {
        doSendBatchEvents();
      }

      // Queued entries move into an array of the new size. For example, with 50 queued and the
      // size raised from 100 to 200, all 50 keep their places.
      BEvent[] tmpEvents = new BEvent[getEventBatchSize()];
      eventBatchLock.lock();
      try {
        if (pendingEvents != null) {
          System.arraycopy(pendingEvents, 0, tmpEvents, 0, pendingEventCount);
        }
        pendingEvents = tmpEvents;
      } finally {
        eventBatchLock.unlock();
      }
    }
  }

  @Override
  public BIcon getIcon() {
    return icon;
  }

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  //region Event reception.

  @Override
  public void eventReceived(BEvent event)
  {
    // A missing channel is retried on every event, so a service added later is picked up without a
    // restart.
    if (eventsChannel == null)
    {
      resolveChannel();
    }
    if (eventsChannel == null)
    {
      log.warning(String.format("CloudLink Event Recipient %s has no Events Channel configured", getDisplayName(null)));
      clearPendingEvents();
      eventSendFailLogFlag = true;
      return;
    }

    // Events are dropped silently while the service is in fatal fault. Anything already queued is
    // left in place.
    if (connectionService.isFatalFault())
    {
      return; // nothing to do
    }

    // While the transport is down, the queue is discarded rather than held. The flag keeps the
    // warning to once per outage.
    if (!eventsChannel.canSend())
    {
      if (!eventSendFailLogFlag)
      {
        log.warning("Cannot send events while the channel transport is disconnected.");
      }
      clearPendingEvents();
      eventSendFailLogFlag = true;
      return;
    }

    // Reaching here means the channel can send, so the next outage will log its warning again.
    eventSendFailLogFlag = false;

    if (getEnableBatchEvents())
    {
      eventBatchLock.lock();
      try
      {
        // Batching was disabled while this event waited for the lock, so it is sent on its own.
        if (pendingEvents == null)
        {
          eventsChannel.sendEvent(event);
          return;
        }

        // Only the first event of a batch schedules the timer. clearPendingEvents cancels it and
        // nulls it once the batch is sent.
        if (eventSendTicket == null)
        {
          // start queuing messages
          eventSendTicket = Clock.schedule(this, getEventBatchDelay(), sendBatchEvents, null);
        }
        // The index stays below the array length because the queue is flushed and reset as soon as
        // the count reaches the batch size.
        pendingEvents[pendingEventCount++] = event;

        // For example, with a size of 100, the 100th event sends the batch at once instead of
        // waiting for the timer.
        if (pendingEventCount >= getEventBatchSize())
        {
          // we filled up the queue, go ahead and send messages in batch
          log.fine("Queue is full.  Sending messages in batch.");
          doSendBatchEvents();
        }
      }
      finally
      {
        // doSendBatchEvents may already have released the lock
        if (eventBatchLock.isHeldByCurrentThread()) {
          eventBatchLock.unlock();
        }
      }
    }
    else
    {
      eventsChannel.sendEvent(event);
    }
  }

  // Sets connectionService and eventsChannel. On any failure the fields keep their previous values
  // and only a log entry is written.
  private void resolveChannel() {
    try {
      BOrd serviceOrd = getCloudConnectionService();
      // If there isn't one defined auto-configure to use the only CloudConnectionService found
      if (serviceOrd == BOrd.NULL) {
        BComponent[] services = Sys.getServices(BCloudConnectionService.TYPE);
        // Auto-configuration is skipped when there are zero services or more than one. The ord
        // stays null and resolution is tried again later.
        if (services == null || services.length != 1) {
          log.info(() -> String.format("No Cloud Connection Service found to which Cloud Link Event Recipient %s " +
            "can be connected", getName()));
          return;
        }
        serviceOrd = services[0].getNavOrd();
        // Storing the found ord means later resolutions use it directly instead of searching
        // services again.
        setCloudConnectionService(serviceOrd);
      }
      // Throws on a wrong type or an unresolvable ord, which the catch below turns into a warning.
      connectionService = (BCloudConnectionService) serviceOrd.resolve(this).get();
      eventsChannel = (BEventsChannel) connectionService.getChannel("Event");
    } catch (Exception ex) {
      log.warning(() -> String.format("Cannot resolve events channel for Cloud Link Event Recipient %s: check Cloud Connection Service configuration", getName()));
    }
  }

  // Callers hold eventBatchLock or run inside changed(). This cancels the pending timer and nulls
  // the queued slots so the events can be collected, and it keeps the array itself.
  private void clearPendingEvents() {
    if (eventSendTicket != null) {
      eventSendTicket.cancel();
      eventSendTicket = null;
    }
    for (int lcv = 0; lcv < pendingEventCount; lcv++) {
      pendingEvents[lcv] = null;
    }
    pendingEventCount = 0;
  }

  // Sends a snapshot of the queue when the channel can send; otherwise it discards the queue.
  // Either way, the count is zero and the timer is cancelled on return.
  public void doSendBatchEvents() {
    // make sure we can still send events
    if (eventsChannel == null || connectionService == null) {
      resolveChannel();
    }
    // If the lock is held here, the single unlock below releases one hold of the caller's. That is
    // why callers check isHeldByCurrentThread afterwards.
    if (eventsChannel != null && eventsChannel.canSend()) {
      // the lock is already held when called from eventReceived()
      if (!eventBatchLock.isHeldByCurrentThread()) {
        eventBatchLock.lock();
      }
      BEvent[] events;
      try
      {
        // An exactly sized copy lets the send run outside the lock, so new events can be queued
        // meanwhile.
        events = new BEvent[pendingEventCount];
        System.arraycopy(pendingEvents, 0, events, 0, pendingEventCount);
        clearPendingEvents();
      }
      finally
      {
        eventBatchLock.unlock();
      }
      eventsChannel.sendBatchEvents(events);
    }
    else {
      // Queued events are dropped here, not kept for a later try.
      log.warning(() -> String.format("No events channel configured for Cloud Link Event Recipient %s.", getDisplayName(null)));
      eventBatchLock.lock();
      try
      {
        clearPendingEvents();
      }
      finally
      {
        eventBatchLock.unlock();
      }
    }
  }

  /**
   * Diagnostic method
   */
  @Override
  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);
    out.startProps("BCloudLinkEventRecipient");
    out.prop("connectionService", connectionService);
    out.prop("eventsChannel", eventsChannel);
    out.prop("pendingEventCount", pendingEventCount);
    out.prop("eventSendTicket", eventSendTicket);
    out.prop("eventSendFailLogFlag", eventSendFailLogFlag);
    out.endProps();
  }

  // Resolved by resolveChannel; null until a service is found.
  private BCloudConnectionService connectionService;
  // The channel named "Event" on the connection service; all sends go through it.
  private BEventsChannel eventsChannel;
  // Number of filled slots at the front of pendingEvents.
  private int pendingEventCount;
  // Batch queue sized to eventBatchSize, or null while batching is disabled.
  private BEvent[] pendingEvents;
  // Timer for the pending batch flush; non-null only while a batch is waiting.
  private Clock.Ticket eventSendTicket;  
  // True after a send failure has been logged, so a disconnected transport produces one warning
  // rather than one per event.
  private boolean eventSendFailLogFlag;
  // Static, so every recipient instance shares this one lock, and a flush in one blocks queuing in
  // the others.
  private final static ReentrantLock eventBatchLock = new ReentrantLock();
  //endregion
  
  private static final BIcon icon = BIcon.make(BIcon.make("module://event/icons/eventService.png"), BIcon.make("module://event/icons/eventBadge.png"));
  // Shared by all instances and named for the events channel, not for this class.
  private static final Logger log = Logger.getLogger("cloudLink.channel.event");
  private static final Lexicon lexicon = Lexicon.make(BCloudLinkEventRecipient.class);
}
