package com.tridium.cloudLink.alarm;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BAlarmsChannel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmClassFolder;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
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

/**
 * This custom alarm recipient is used for sending alarms to the {@link BAlarmsChannel} for
 * routing and potential, cloud based, alarm notifications.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "cloudConnectionService",
    type = "BOrd",
    defaultValue = "BOrd.NULL",
    facets = @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"baja:Component\")")
  ),
  @NiagaraProperty(
    name = "enableBatchAlarms",
    type = "boolean",
    defaultValue = "true",
    facets = {
      @Facet(name = "BFacets.TRUE_TEXT", value = "\"%lexicon(cloudLink:alarms.batch.enabled)%\""),
      @Facet(name = "BFacets.FALSE_TEXT", value = "\"%lexicon(cloudLink:alarms.batch.disabled)%\"")
    }
  ),
  @NiagaraProperty(
    name = "alarmBatchDelay",
    type = "BRelTime",
    defaultValue = "BRelTime.make(30000)"
  ),
  @NiagaraProperty(
    name = "alarmBatchSize",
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
  name = "sendBatchAlarms",
  flags = 4
)
public class BCloudLinkAlarmRecipient extends BAlarmRecipient
{
//region Properties

  // <editor-fold desc="Property - cloudConnectionService">
  public BOrd getCloudConnectionService()
  {
    return (BOrd) get(cloudConnectionService);
  }
  public void setCloudConnectionService(BOrd v)
  {
    set(cloudConnectionService, v, null);
  }
  public static final Property cloudConnectionService = newProperty(
    0,
    BOrd.NULL,
    BFacets.make(
      BFacets.TARGET_TYPE,
      BString.make("baja:Component")
    )
  );
  // </editor-fold>

  // <editor-fold desc="Property - enableBatchAlarms">
  public boolean getEnableBatchAlarms()
  {
    return getBoolean(enableBatchAlarms);
  }
  public void setEnableBatchAlarms(boolean v)
  {
    setBoolean(enableBatchAlarms, v, null);
  }
  public static final Property enableBatchAlarms = newProperty(
    0,
    true,
    BFacets.make(
      BFacets.make(
        BFacets.TRUE_TEXT,
        "%lexicon(cloudLink:alarms.batch.enabled)%"
      ),
      BFacets.make(
        BFacets.FALSE_TEXT,
        "%lexicon(cloudLink:alarms.batch.disabled)%"
      )
    )
  );
  // </editor-fold>

  // <editor-fold desc="Property - alarmBatchDelay">
  public BRelTime getAlarmBatchDelay()
  {
    return (BRelTime) get(alarmBatchDelay);
  }
  public void setAlarmBatchDelay(BRelTime v)
  {
    set(alarmBatchDelay, v, null);
  }
  public static final Property alarmBatchDelay = newProperty(
    0,
    BRelTime.make(30000),
    null
  );
  // </editor-fold>

  // <editor-fold desc="Property - alarmBatchSize">
  public int getAlarmBatchSize()
  {
    return getInt(alarmBatchSize);
  }
  public void setAlarmBatchSize(int v)
  {
    setInt(alarmBatchSize, v, null);
  }
  public static final Property alarmBatchSize = newProperty(
    0,
    100,
    BFacets.make(
      BFacets.make(BFacets.MIN, 2),
      BFacets.make(BFacets.MAX, 512)
    )
  );
  // </editor-fold>

  // <editor-fold desc="Property - sendFailWarnInterval">
  public BRelTime getSendFailWarnInterval()
  {
    return (BRelTime) get(sendFailWarnInterval);
  }
  public void setSendFailWarnInterval(BRelTime v)
  {
    set(sendFailWarnInterval, v, null);
  }
  public static final Property sendFailWarnInterval = newProperty(
    5,
    BRelTime.makeHours(1),
    null
  );
  // </editor-fold>

  // <editor-fold desc="Property - lastSentToCloud">
  public BAbsTime getLastSentToCloud()
  {
    return (BAbsTime) get(lastSentToCloud);
  }
  public void setLastSentToCloud(BAbsTime v)
  {
    set(lastSentToCloud, v, null);
  }
  public static final Property lastSentToCloud = newProperty(
    257,
    BAbsTime.NULL,
    null
  );
  // </editor-fold>
//endregion

//region Action
  // <editor-fold desc="Action - sendBatchAlarms">
  public void sendBatchAlarms()
  {
    invoke(sendBatchAlarms, null, null);
  }
  public static final Action sendBatchAlarms = newAction(
    4,
    null
  );
  // </editor-fold>
//endregion

//region Mandatory Facets
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BCloudLinkAlarmRecipient.class);
//endregion

//region Component Lifecycle
  @Override
  public void started()
  {
    resolveChannel();

    // connectionService stays null here when no ord was set and zero or several connection
    // services exist.
    if ((connectionService == null) || connectionService.isFatalFault())
    {
      // this should probably be translated
      log.severe("The Cloud Connection Service is missing or is in fatal fault. Check the host license.");
    }

    // Gives lastSentToCloud a real starting time, so the isBefore checks after a send compare
    // against an actual time.
    if (getLastSentToCloud() == BAbsTime.NULL)
    {
      setLastSentToCloud(BAbsTime.now());
    }

    if (getEnableBatchAlarms())
    {
      // The buffer exists only while batching is enabled; the unbatched path in handleAlarm never
      // touches it.
      pendingAlarms = new BAlarmRecord[getAlarmBatchSize()];
    }
  }

  @Override
  public void changed(Property prop, Context cx)
  {
    // Changes made before start are ignored because started() resolves the channel and allocates
    // the buffer itself.
    if (!isRunning()) return;

    if (prop.equals(cloudConnectionService))
    {
      resolveChannel();
    }

    if (enableBatchAlarms.equals(prop))
    {
      if (getEnableBatchAlarms())
      {
        // Re-enabling starts from an empty buffer sized to the current alarmBatchSize.
        pendingAlarms = new BAlarmRecord[getAlarmBatchSize()];
        pendingAlarmCount = 0;
      }
      else if (pendingAlarmCount > 0)
      {
        // Disabling flushes whatever is pending before the buffer is dropped, so queued alarms are
        // sent rather than discarded. The lock is taken twice because a successful batch send
        // releases one hold.
        alarmBatchLock.lock();
        alarmBatchLock.lock();
        try
        {
          doSendBatchAlarms();
          pendingAlarms = null;
        }
        finally
        {
          alarmBatchLock.unlock();
          if (alarmBatchLock.isHeldByCurrentThread())
          {
            alarmBatchLock.unlock();
          }
        }
      }
    }
    else if (alarmBatchSize.equals(prop) && pendingAlarms != null)
    {
      // A full batch must be sent first so the next alarm still fits in the resized buffer.
      if (pendingAlarmCount >= getAlarmBatchSize())
      {
        doSendBatchAlarms();
      }

      // For example, shrinking 100 to 50 with 60 pending sends the 60 first, then copies the
      // remaining 0 into a 50-slot array.
      BAlarmRecord[] tmpAlarms = new BAlarmRecord[getAlarmBatchSize()];
      alarmBatchLock.lock();
      try
      {
        System.arraycopy(pendingAlarms, 0, tmpAlarms, 0, pendingAlarmCount);

        pendingAlarms = tmpAlarms;
      }
      finally
      {
        alarmBatchLock.unlock();
      }
    }
  }


  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // The recipient may only be placed under an alarm service or an alarm class folder.
    return (parent instanceof BAlarmService) || (parent instanceof BAlarmClassFolder);
  }
//endregion

//region Messaging
  protected void resolveChannel()
  {
    BOrd serviceOrd = getCloudConnectionService();
    if (serviceOrd == BOrd.NULL)
    {
      // A service is chosen automatically only when exactly one exists; with none or several, the
      // fields keep their previous values.
      BComponent[] services = Sys.getServices(BCloudConnectionService.TYPE);
      if (services != null && services.length == 1)
      {
        serviceOrd = services[0].getNavOrd();
        // Writes the chosen ord back so later starts resolve the same service.
        setCloudConnectionService(serviceOrd);
      }
      else
      {
        return;
      }
    }

    try
    {
      connectionService = (BCloudConnectionService) serviceOrd.resolve().get();
      // An unresolved ord or a target of another type is caught; on that failure connectionService
      // and alarmsChannel keep their previous values.
      alarmsChannel = (BAlarmsChannel) connectionService.getChannel("Alarm");
    }
    catch (UnresolvedException | ClassCastException ex)
    {
      log.warning("Unable to resolve cloudConnectionService for alarm recipient, will be unable to route alarms to cloud platform.");
    }
  }

  public void handleAlarm(BAlarmRecord alarm)
  {
    if (alarmsChannel == null)
    {
      resolveChannel();
    }

    if (alarmsChannel == null)
    {
      log.warning(() -> String.format("No alarms channel configured for Cloud Link Alarm Recipient %s.", getDisplayName(null)));
      clearPendingAlarms();
      alarmSendFailLogFlag = true;
      return;
    }

    // While the connection service is in fatal fault, the alarm is dropped without a log entry.
    if (!connectionService.isFatalFault())
    {
      if (!alarmsChannel.canSend())
      {
        // The flag limits this warning to the first occurrence of each disconnect.
        if (!alarmSendFailLogFlag)
        {
          log.warning("Cannot send alarms while the channel transport is disconnected."); // this should probably be translated
        }
        // Pending alarms are discarded, not held for a later retry.
        clearPendingAlarms();
        alarmSendFailLogFlag = true;
        return;
      }
      alarmSendFailLogFlag = false;

      if (getEnableBatchAlarms())
      {
        alarmBatchLock.lock();
        try
        {
          // Batching was disabled while this alarm waited for the lock, so it is sent on its own.
          if (pendingAlarms == null)
          {
            alarmsChannel.sendAlarm(alarm);
            return;
          }

          // Only the first alarm of a batch starts the timer, so a batch waits at most
          // alarmBatchDelay from its first alarm.
          if (alarmSendTicket == null)
          {
            alarmSendTicket = Clock.schedule(this, getAlarmBatchDelay(), sendBatchAlarms, null);
          }

          // The buffer length equals alarmBatchSize, and a full batch is sent at once, so the
          // count stays below the length.
          pendingAlarms[pendingAlarmCount++] = alarm;

          if (pendingAlarmCount >= getAlarmBatchSize())
          {
            // A full batch goes out now; clearPendingAlarms inside it also cancels the pending
            // timer.
            doSendBatchAlarms();
          }
        }
        finally
        {
          // A successful batch send releases the lock itself, so it may no longer
          // be held at this point.
          if (alarmBatchLock.isHeldByCurrentThread())
          {
            alarmBatchLock.unlock();
          }
        }
      }
      else
      {
        // The time is read before sending, so the callback records when this alarm was last
        // updated, not when the send finished.
        BAbsTime updateTime = alarm.getLastUpdate();
        alarmsChannel.sendAlarm(alarm).whenComplete((result, err) ->
        {
          // Don't move the timestamp back if we lose the ordering on completion of the
          // callbacks.
          if (result && getLastSentToCloud().isBefore(updateTime))
          {
            setLastSentToCloud(updateTime);
          }
        });
      }
    }
  }

  /**
   * Reset the internal alarm batch so that it no longer contains references to instances of BAlarmRecord.
   */
  private void clearPendingAlarms()
  {
    // Cancelling stops the scheduled sendBatchAlarms action from firing on a buffer that has
    // already been emptied.
    if (alarmSendTicket != null)
    {
      alarmSendTicket.cancel();
      alarmSendTicket = null;
    }
    // Nulls only the used slots, so sent or dropped records are no longer referenced by the
    // buffer.
    for (int lcv = 0; lcv < pendingAlarmCount; lcv++)
    {
      pendingAlarms[lcv] = null;
    }
    pendingAlarmCount = 0;
  }

  public void doSendBatchAlarms()
  {
    if (alarmsChannel == null || connectionService == null)
    {
      resolveChannel();
    }

    if (alarmsChannel == null || !alarmsChannel.canSend())
    {
      log.warning("Cannot send alarms while the channel transport is disconnected."); // this should probably be translated
      alarmBatchLock.lock();
      try
      {
        clearPendingAlarms();
      }
      finally
      {
        alarmBatchLock.unlock();
      }
    }
    else // we are in good shape to send the alarms
    {
      //region Swap batches - requires locked state

      BAlarmRecord[] alarms;
      // The lock is taken only when it is not already held, but the finally always unlocks once. A
      // caller that held it, such as handleAlarm, returns without the lock.
      if (!alarmBatchLock.isHeldByCurrentThread())
      {
        alarmBatchLock.lock();
      }
      try
      {
        alarms = new BAlarmRecord[pendingAlarmCount];
        System.arraycopy(pendingAlarms, 0, alarms, 0, pendingAlarmCount);

        // reset the send ticket and the local buffer
        clearPendingAlarms();
      }
      finally
      {
        alarmBatchLock.unlock();
      }
      //endregion

      if (alarms.length == 0)
      {
        return;
      }

      // Find the latest last update time.
      BAbsTime lat = alarms[alarms.length - 1].getLastUpdate();
      // Records need not be in time order; for example, times 5, 9 and 7 give lat = 9.
      for (int lcv = alarms.length - 2; lcv >= 0; lcv--)
      {
        if (alarms[lcv].getLastUpdate().isAfter(lat))
        {
          lat = alarms[lcv].getLastUpdate();
        }
      }

      // This copy is needed because lat is reassigned and cannot be captured by the lambda.
      BAbsTime lastAlarmTime = lat;

      // allOf completes exceptionally if any single send fails, so lastSentToCloud advances only
      // when the whole batch succeeded.
      CompletableFuture.allOf(alarmsChannel.sendBatchAlarms(alarms).toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY))
        .whenComplete((result, err) ->
        {
          // Don't move the timestamp back if we lose the ordering on completion of the
          // callbacks.
          if ((err == null) && getLastSentToCloud().isBefore(lastAlarmTime))
          {
            setLastSentToCloud(lastAlarmTime);
          }
        });

    }
  }
//endregion

//region Spy
  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);
    out.startProps("BCloudLinkAlarmRecipient");
    out.prop("connectionService", connectionService);
    out.prop("alarmsChannel", alarmsChannel);
    out.prop("pendingAlarmCount", pendingAlarmCount);
    out.prop("alarmSendTicket", alarmSendTicket);
    out.prop("alarmSendFailLogFlag", alarmSendFailLogFlag);
    out.endProps();
  }
//endregion

//region Fields
  private static final BIcon icon = BIcon.make(BIcon.std("alarm.png"), BIcon.std("badges/alarm.png"));
  private static final Logger log = Logger.getLogger("cloudLink.channel.alarm");
  private static final Lexicon lexicon = Lexicon.make(BCloudLinkAlarmRecipient.class);
  // The lock is static, so one lock is shared by every recipient instance. It must be reentrant
  // because handleAlarm calls doSendBatchAlarms while holding it.
  private static final ReentrantLock alarmBatchLock = new ReentrantLock();

  private BAlarmsChannel alarmsChannel = null;
  private BCloudConnectionService connectionService = null;
  // A non-null ticket means a batch timer is pending for the current batch.
  private Clock.Ticket alarmSendTicket = null;
  private int pendingAlarmCount = 0;
  private BAlarmRecord[] pendingAlarms = null;
  private boolean alarmSendFailLogFlag = false;

//endregion

//region BITable
  public BIcon getIcon() { return icon; }
//endregion

}
