/*
 * Runs the history channel of a cloud connection: it maps local history ids to cloud ids, sends
 * new history records in batched messages and, when too many records are pending, uploads them as
 * bulk backfill files. The work is driven by the volatile state field, which changes only under
 * the static stateLock and moves between onboarding, checkingBackfill, backfilling and normal,
 * with identifying variants while the cloud id manager assigns ids. Lifecycle callbacks,
 * connection callbacks, the two actions and export-config notifications all feed that state, and
 * long work goes to a single-thread scheduler. The cloudIdMap and historyIdMap pair and the
 * lastRecordSentTimes vector, keyed by the slot-escaped history id, are shared by the send,
 * timestamp and backfill paths. Records newer than a history's stored time are the ones treated as
 * unsent.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.history.BCloudArchiveHistoryProvider;
import com.tridium.cloudLink.history.BCloudHistoryAutoExportConfig;
import com.tridium.cloudLink.history.BCloudHistoryExportConfig;
import com.tridium.cloudLink.history.BCloudHistoryExportConfigContainer;
import com.tridium.cloudLink.history.BHistoryChannelState;
import com.tridium.cloudLink.history.BHistoryUpdateMode;
import com.tridium.cloudLink.history.CompositeGetLastTimestampsResult;
import com.tridium.cloudLink.history.HistoryBatchIterator;
import com.tridium.cloudLink.history.HistoryBatchWrapper;
import com.tridium.cloudLink.history.HistoryItemBatchContainer;
import com.tridium.cloudLink.history.HistoryItemIterator;
import com.tridium.cloudLink.history.HistoryItemWrapper;
import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.msg.GetLastTimestampsResult;
import com.tridium.cloudLink.msg.HistoryItem;
import com.tridium.cloudLink.msg.IGetHistoriesHandler;
import com.tridium.cloudLink.msg.IGetLastTimestampsHandler;
import com.tridium.cloudLink.msg.ISendBulkHistoriesHandler;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.SendHistoriesResult;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.objectIdentity.IIdentityManagementCallbacks;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IConnectionCallback;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;
import com.tridium.cloudLink.util.ICloudLinkBatchContainer;
import com.tridium.util.EscUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BArchiveHistoryProviders;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * Component that exposes the history channel's slots and actions. The exports container holds the
 * export configs whose history ids drive sending and backfill. lastRecordSentTimes stores one
 * BAbsTime per history under its slot-escaped encoded id, and setState rewrites displayState with
 * the display tag of each new state. The two callback interfaces bring onConnect and onDisconnect
 * from a connected transport and beginNewIds from the cloud id manager; registerCallbacks
 * registers both.
 */
@NiagaraType
@NiagaraProperties({
  // override = true replaces the inherited channelType default for this channel.
  @NiagaraProperty(
    name = "channelType",
    type = "BString",
    defaultValue = "BString.make(CLOUD_LINK_CHANNEL_HISTORY)",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "exports",
    type = "BCloudHistoryExportConfigContainer",
    defaultValue = "new BCloudHistoryExportConfigContainer()",
    flags = 256
  ),
  @NiagaraProperty(
    name = "lastRecordSentTimes",
    type = "BVector",
    defaultValue = "new BVector()",
    flags = 5
  ),
  @NiagaraProperty(
    name = "displayState",
    type = "BString",
    defaultValue = "unknown",
    flags = 3
  )
})
@NiagaraActions({
  // post intercepts activateChannel and runs it on the scheduler thread. registerCallbacks links
  // cloudIdsUpdated to the cloud id manager's newCloudIdsAssigned topic, so it runs when new cloud
  // ids have been assigned.
  @NiagaraAction(
    name = "activateChannel",
    returnType = "BCompletableFutureWrapper",
    flags = 272
  ),
  @NiagaraAction(
    name = "cloudIdsUpdated",
    returnType = "BCompletableFutureWrapper",
    flags = 20
  )
})
public class BHistoriesChannel
  extends BAbstractClientChannel
  implements IConnectionCallback, IIdentityManagementCallbacks
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "channelType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code channelType} property.
   * all unique types of channels shall have a name.
   * Usually in BCloudChannelConfig: channelType -> BString.make(CLOUD_LINK_CHANNEL_HISTORY)
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#getChannelType
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#setChannelType
   */
  public static final Property channelType = newProperty(1, BString.make("History"), null);

////////////////////////////////////////////////////////////////
// Property "exports"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code exports} property.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#getExports
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#setExports
   */
  public static final Property exports = newProperty(256, new BCloudHistoryExportConfigContainer(), null);
  
  /**
   * Get the {@code exports} property.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#exports
   */
  public BCloudHistoryExportConfigContainer getExports() { return (BCloudHistoryExportConfigContainer)get(exports); }
  
  /**
   * Set the {@code exports} property.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#exports
   */
  public void setExports(BCloudHistoryExportConfigContainer v) { set(exports, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastRecordSentTimes"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code lastRecordSentTimes} property.
   * Map for tracking the last record sent time by history Id,
   * records prior to the tracked time is implied to already have been
   * sent.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#getLastRecordSentTimes
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#setLastRecordSentTimes
   */
  public static final Property lastRecordSentTimes = newProperty(5, new BVector(), null);
  
  /**
   * Get the {@code lastRecordSentTimes} property.
   * Map for tracking the last record sent time by history Id,
   * records prior to the tracked time is implied to already have been
   * sent.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#lastRecordSentTimes
   */
  public BVector getLastRecordSentTimes() { return (BVector)get(lastRecordSentTimes); }
  
  /**
   * Set the {@code lastRecordSentTimes} property.
   * Map for tracking the last record sent time by history Id,
   * records prior to the tracked time is implied to already have been
   * sent.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#lastRecordSentTimes
   */
  public void setLastRecordSentTimes(BVector v) { set(lastRecordSentTimes, v, null); }

////////////////////////////////////////////////////////////////
// Property "displayState"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code displayState} property.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#getDisplayState
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#setDisplayState
   */
  public static final Property displayState = newProperty(3, "unknown", null);
  
  /**
   * Get the {@code displayState} property.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#displayState
   */
  public String getDisplayState() { return getString(displayState); }
  
  /**
   * Set the {@code displayState} property.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#displayState
   */
  public void setDisplayState(String v) { setString(displayState, v, null); }

////////////////////////////////////////////////////////////////
// Action "activateChannel"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code activateChannel} action.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#activateChannel()
   */
  public static final Action activateChannel = newAction(272, null);
  
  /**
   * Invoke the {@code activateChannel} action.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#activateChannel
   */
  public BCompletableFutureWrapper activateChannel() { return (BCompletableFutureWrapper)invoke(activateChannel, null, null); }

////////////////////////////////////////////////////////////////
// Action "cloudIdsUpdated"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code cloudIdsUpdated} action.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#cloudIdsUpdated()
   */
  public static final Action cloudIdsUpdated = newAction(20, null);
  
  /**
   * Invoke the {@code cloudIdsUpdated} action.
   * @see com.tridium.cloudLink.channel.BHistoriesChannel#cloudIdsUpdated
   */
  public BCompletableFutureWrapper cloudIdsUpdated() { return (BCompletableFutureWrapper)invoke(cloudIdsUpdated, null, null); }

  //endregion Action Slots

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoriesChannel.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public BHistoriesChannel()
  {
  }

  // Advertises only this class's own type as the service type.
  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

  //region Lifecycle

  @Override
  public void changed(Property p, Context cx)
  {
    // Only a status change seen while the channel is running and operational restarts work here;
    // other property changes just go to the base class.
    super.changed(p, cx);

    if (p.equals(status) && isRunning() && isOperational())
    {
      stateLock.lock();

      try
      {
        // From normal or checkingBackfill the channel re-enters checkingBackfill; onboarding,
        // identifying and backfilling states are left alone. The lock is released right after the
        // state change so the scheduling below runs unlocked. The finally unlocks only if that
        // early release did not happen, because unlocking a ReentrantLock the thread does not hold
        // throws IllegalMonitorStateException.
        if (BHistoryChannelState.normal.equals(state) || BHistoryChannelState.checkingBackfill.equals(state))
        {
          setState(BHistoryChannelState.checkingBackfill);
          stateLock.unlock();

          // Until timestamps have been initialized once, the full initializeChannel path (id
          // mapping, then timestamp fetch and backfill check) is queued. After that, only the id
          // refresh and backfill check run.
          if (!timestampsInitialized)
          {
            scheduler.execute(this::initializeChannel);
          }
          else
          {
            doUpdateCloudIdsAndBackfillAsync();
          }
        }
      }
      finally
      {
        if (stateLock.isHeldByCurrentThread())
        {
          stateLock.unlock();
        }
      }
    }
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("HistoriesChannel.icon"));
  }

  @Override
  protected void fwStarted()
  {
    super.fwStarted();

    // A missing connection service is treated like a fatal fault: start-up stops here and the
    // scheduler and id maps stay null, which is why post and fwStopped test the scheduler for
    // null.
    if (getConnectionService().map(ccs -> ccs.isFatalFault()).orElse(true)) return;

    stateLock.lock();

    try
    {
      // An onboarding channel waits in onboarding until activateChannel runs. Otherwise it starts
      // in checkingBackfill so that the first initialization can run the backfill check.
      if (((BIHistoryChannelConfig)getChannelConfig()).getOnboarding())
      {
        setState(BHistoryChannelState.onboarding);
      }
      else
      {
        setState(BHistoryChannelState.checkingBackfill);
      }
    }
    finally
    {
      stateLock.unlock();
    }

    // One low-priority thread runs all work queued here: activation, initialization, async
    // backfill checks, timestamp replies and the retry sleeps in initializeTimestampData. Tasks
    // queued on it therefore run one at a time.
    scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory()
    {
      @Override
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(r);
        t.setName("cloudLink.channel.history");
        t.setPriority(Thread.MIN_PRIORITY);

        return t;
      }
    });
    // Both maps start empty on every start and are refilled by updateCloudId: cloudIdMap goes from
    // history id to cloud id, and historyIdMap goes back from cloud id to history id.
    cloudIdMap = new HashMap<>();
    historyIdMap = new HashMap<>();

    ensureArchiveHistoryProvider();
  }

  @Override
  protected void fwDescendantsStarted()
  {
    super.fwDescendantsStarted();

    if (getConnectionService().map(ccs -> ccs.isFatalFault()).orElse(true)) return;

    // Callbacks are registered only once the connection service reports it is ready. If the
    // station has already started, the channel initializes here; otherwise stationStarted does it.
    getConnectionService().ifPresent(ccs ->
      ccs.registerForConnectionServiceReady(
        () ->
        {
          registerCallbacks();

          if (Sys.isStationStarted())
          {
            initializeChannel();
          }
        }
      )
    );
  }

  @Override
  protected void fwStopped()
  {
    super.fwStopped();

    if (scheduler != null)
    {
      // shutdownNow interrupts the running task and drops queued ones. The interrupt ends a
      // pending retry sleep in initializeTimestampData.
      scheduler.shutdownNow();
    }
  }

  @Override
  public void stationStarted()
    throws Exception
  {
    super.stationStarted();
    initializeChannel();
  }

  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    // Only activateChannel is diverted; cloudIdsUpdated and any other action go through the base
    // post.
    if (activateChannel.equals(action))
    {
      // The action runs on the scheduler thread and post returns no future, so a caller of post
      // cannot see the outcome. Without a scheduler (the connection service was missing or in
      // fatal fault at start) nothing runs.
      if (scheduler != null)
      {
        scheduler.execute(this::doActivateChannel);
      }

      return null;
    }

    return super.post(action, argument, cx);
  }

  //endregion

  protected void initializeChannel()
  {
    // The display state is refreshed before the guard so it is current even when initialization
    // stops early. Ids are mapped first because initializeTimestampData requests timestamps for
    // the values of cloudIdMap and skips the request when that map is empty.
    setDisplayState(state.getDisplayTag(null));

    if (getConnectionService().map(ccs -> ccs.isFatalFault()).orElse(true) || !isOperational()) return;

    updateCloudIdsFromAllHistoryExports();

    initializeTimestampData();
  }

  @Override
  protected void propagateStatus()
  {
    super.propagateStatus();

    // Once the channel status has been propagated, each export config in every child export
    // container recomputes its own status.
    BCloudHistoryExportConfigContainer[] containers =
      getChildren(BCloudHistoryExportConfigContainer.class);

    for (BCloudHistoryExportConfigContainer container : containers)
    {
      BCloudHistoryExportConfig[] exportConfigs = container.getChildren(BCloudHistoryExportConfig.class);

      for (BCloudHistoryExportConfig exportConfig : exportConfigs)
      {
        exportConfig.updateStatus();
      }
    }
  }

  private void ensureArchiveHistoryProvider()
  {
    try
    {
      // Without the historyArchive license feature no cloud archive provider is added, but the
      // channel itself still starts.
      Sys.getLicenseManager().getFeature("tridium", "historyArchive").check();
    }
    catch (FeatureNotLicensedException ex)
    {
      log.config("Archive history provider not licensed, not installing cloudArchiveHistoryProvider");
      return;
    }

    BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BCloudConnectionService ccs = getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."));
    BArchiveHistoryProviders providers = historyService.getArchiveHistoryProviders();

    /*
     * ensure that one cloudArchiveHistoryProvider per connection service is installed,
     * providers whose cloudConnectionService cannot be resolved are logged and skipped.
     */
    if (Arrays.stream(providers.getChildren(BCloudArchiveHistoryProvider.class))
      .noneMatch(
        provider ->
        {
          try {
            // Matching is by identity with this channel's connection service, so a provider bound
            // to a different service does not count.
            return provider.getCloudConnectionService().get() == ccs;
          }
          catch (UnresolvedException ex)
          {
            log.info(() -> "Unable to resolve cloudConnectionService for " + provider.getName());

            return false;
          }
        }
      )
    )
    {
      // The new provider refers to the service by its ord in session and is enabled on creation.
      BCloudArchiveHistoryProvider provider = new BCloudArchiveHistoryProvider();
      provider.setCloudConnectionService(ccs.getOrdInSession());
      provider.setEnabled(true);
      providers.add(lex.get("history.cloudArchiveHistoryProviderName") + '?', provider);
    }
  }

  // Sends the records newer than each history's last known timestamp. The future completes with
  // the number of records sent, or with 0 when there is nothing to send. When one of the guards
  // below refuses, the caller gets a failed future, not an exception. Only the normal state may
  // send, so sending is refused during onboarding, identifying and any backfill state.
  public CompletableFuture<Integer> sendHistories(List<BHistoryId> historyIds)
  {
    if (!isOperational())
    {
      log.warning("send histories: channel is not operational.");

      return sendHistoriesFailureMessage("History channel is not operational");
    }

    if (!BHistoryChannelState.normal.equals(state))
    {
      log.warning("send histories: channel is not able to send, state is " + state.getDisplayTag(null));

      return sendHistoriesFailureMessage("History channel is unable to send while " + state.getDisplayTag(null));
    }

    if (!timestampsInitialized)
    {
      initializeTimestampData();
    }

    // While timestamp initialization is pending, the call is repeated once the initialization
    // future completes, whatever its outcome. The repeated call's result or error is relayed to
    // the future returned now.
    if (timestampInitializationFuture != null && !timestampInitializationFuture.isDone())
    {
      CompletableFuture<Integer> sendFuture = new CompletableFuture<>();

      timestampInitializationFuture.whenComplete(
        (result, error) ->
        {
          sendHistories(historyIds).whenComplete(
            (res, err) ->
            {
              if (err != null)
              {
                sendFuture.completeExceptionally(err);
              }
              else
              {
                sendFuture.complete(res);
              }
            }
          );
        }
      );

      return sendFuture;
    }

    BChannelConfig config = getChannelConfig();

    // A non-empty send-histories queue means an earlier send has not finished. Sending again could
    // compute ranges from last-sent times that those messages have not yet advanced.
    if (!config.isQueueEmpty(ISendHistoriesHandler.getOperationId()))
    {
      log.info("pending history messages exist, skipping sendHistories");

      return sendHistoriesFailureMessage("Send histories was skipped as there are pending history messages");
    }

    BHistoryDatabase historyDb = getHistoryDb();

    if (historyDb == null)
    {
      log.warning("send histories: unable to get history db.");

      return sendHistoriesFailureMessage("Unable to get history database.");
    }

    // The connection stays open while sendHistoriesData drains the iterator into batches, because
    // the batches are built synchronously inside this try.
    try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
    {
      Map<BHistoryId, BITable<BHistoryRecord>> historyMap = new HashMap<BHistoryId, BITable<BHistoryRecord>>();

      // Only ids that exist in the database and get a cloud id from updateCloudIds are sent. The
      // rest, including ids excluded for lacking a required cloud id, are dropped.
      List<BHistoryId> historyIdsToSend = updateCloudIds(historyIds, conn);

      if (historyIdsToSend.isEmpty())
      {
        return CompletableFuture.completedFuture(0);
      }

      Map<BHistoryId, BAbsTime> lastTimestamps = getLastTimestamps(historyIdsToSend);

      for (Map.Entry<BHistoryId, BAbsTime> entry : lastTimestamps.entrySet())
      {
        BHistoryId historyId = entry.getKey();
        BAbsTime lastTs = entry.getValue();
        BIHistory history = conn.getHistory(historyId);
        // The query starts 1 ms after the last timestamp so the record already sent is not
        // repeated. For example, a last time of 12:00:00.000 queries from 12:00:00.001 onward,
        // with no end.
        BITable<BHistoryRecord> table = conn.timeQuery(history, lastTs.add(BRelTime.make(1L)), null);
        historyMap.put(historyId, table);
      }

      HistoryItemIterator historyItemIterator
        = new HistoryItemIterator(((BIHistoryChannelConfig)getChannelConfig()).getSystemId(), Collections.unmodifiableMap(historyMap), cloudIdMap);

      // hasNext guards sendHistoriesData, which throws when it is given an iterator with no items.
      return historyItemIterator.hasNext() ? sendHistoriesData(historyItemIterator) : CompletableFuture.completedFuture(0);
    }
  }

  // Returns a last timestamp for every requested id; the update mode decides where the times come
  // from.
  public Map<BHistoryId, BAbsTime> getLastTimestamps(List<BHistoryId> historyIds)
  {
    BHistoryUpdateMode mode = ((BIHistoryChannelConfig)getChannelConfig()).getUpdateMode();
    final Map<BHistoryId, BAbsTime> tsMap;

    switch (mode.getOrdinal())
    {
      // Ordinal 0, logged as Publish & Subscribe, reads the locally stored lastRecordSentTimes;
      // ids with no slot get no entry here.
      case 0:
        log.finest("History Update Mode is set to Publish & Subscribe");

        BVector lastSent = getLastRecordSentTimes();
        tsMap = new HashMap<>();
        historyIds.stream()
          .filter(hi -> lastSent.getSlot(EscUtil.slot.escape(hi.encodeToString())) != null)
          .forEach(hi -> {
            BAbsTime time = tsMap.put(hi, lastSent.get(EscUtil.slot.escape(hi.encodeToString())).as(BAbsTime.class));
          });
        break;
      // Ordinal 1, logged as Client & Server, asks the cloud for the mapped ids and blocks on join
      // until it answers; a failed request surfaces as a CompletionException. Returned keys are
      // turned back into history ids through historyIdMap, or parsed as history ids when they are
      // not mapped.
      case 1:
        log.finest("History Update Mode is set to Client & Server");

        Set<String> cloudIds = historyIds.stream()
          .filter(h -> cloudIdMap.containsKey(h))
          .map(h -> cloudIdMap.get(h))
          .collect(Collectors.toSet());
        tsMap = cloudIds.isEmpty() ? new HashMap<>() :
            getLastTimestampsData(cloudIds).join().getLastTimestamps().entrySet().stream()
              .collect(
                Collectors.toMap(e -> historyIdMap.containsKey(e.getKey()) ? historyIdMap.get(e.getKey()) : BHistoryId.make(e.getKey()), e -> e.getValue()));
        break;
      default:
        log.warning(() -> String.format("History Update Mode of %s is unknown.", mode.getOrdinal()));
        tsMap = Collections.emptyMap();
    }

    // Every requested id ends up with an entry; ids for which nothing was found get BAbsTime.NULL.
    historyIds.forEach(id -> {
      BAbsTime time = tsMap.putIfAbsent(id, BAbsTime.NULL);
    });

    return tsMap;
  }

  // Blocking read of one history's records from the cloud. The reply is nested by system id and
  // then by history id; when either level is missing, the caller gets an empty list with a result
  // count of 0. A failed request is rethrown by join.
  public GetHistoriesResult.RecordsWithContext getHistories(BHistoryId historyId, BAbsTime start, BAbsTime end,
    boolean descending, int maxRecordCount, boolean requestPrevRecord, boolean requestNextRecord)
  {
    Map<BHistoryId, GetHistoriesResult.RecordsWithContext> historiesMap =
      getHistoriesData(historyId, start, end, descending, maxRecordCount, requestPrevRecord, requestNextRecord).join()
        .getHistoriesMap()
        .get(((BIHistoryChannelConfig)getChannelConfig()).getSystemId());

    if (historiesMap != null)
    {
      GetHistoriesResult.RecordsWithContext historyRecords = historiesMap.get(historyId);

      if (historyRecords != null) return historyRecords;
    }

    Context emptyContext = GetHistoriesResult.makeHistoryQueryResultCountContext(null, 0);
    return new GetHistoriesResult.RecordsWithContext(Collections.emptyList(), emptyContext);
  }

  // Valid only while onboarding. In onboardingIdentifying, activation waits: state becomes
  // identifying and the backfill check runs when cloudIdsUpdated arrives. On either path the
  // onboarding flag is cleared after the check, whatever its outcome.
  public BCompletableFutureWrapper doActivateChannel()
  {
    BChannelConfig channelConfig = getChannelConfig();

    // This check runs before the lock is taken, so a non-operational channel fails the returned
    // future without touching the state.
    if (!isOperational())
    {
      log.info("Cannot activate history channel because it is not operational");
      CompletableFuture<Void> resultFuture = new CompletableFuture<Void>();
      resultFuture.completeExceptionally(new RuntimeException("Cannot activate history channel because it is not operational"));

      return BCompletableFutureWrapper.make(resultFuture);
    }

    stateLock.lock();

    try
    {
      // In this branch the returned future completes at once; it only means activation is pending,
      // not that the backfill check ran.
      if (BHistoryChannelState.onboardingIdentifying.equals(state))
      {
        setState(BHistoryChannelState.identifying);

        log.info("History channel activation pending due to cloudId management");
        CompletableFuture<Void> resultFuture = CompletableFuture.completedFuture(null);
        return BCompletableFutureWrapper.make(resultFuture);
      }
      else if (!BHistoryChannelState.onboarding.equals(state))
      {
        log.info("Activate channel is an onboarding action and channel is not in onboarding mode, exiting.");

        CompletableFuture<Void> resultFuture = new CompletableFuture<Void>();
        resultFuture.completeExceptionally(new Exception("history channel not in onboarding mode"));

        return BCompletableFutureWrapper.make(resultFuture);
      }

      log.info("Activating history channel");
      // The state is set under the lock, and the lock is released before the id refresh and
      // backfill check so they do not keep other state changes waiting. needBackfill and
      // createBackfill take the lock themselves when they change state.
      setState(BHistoryChannelState.checkingBackfill);
    }
    finally
    {
      stateLock.unlock();
    }

    // Id mapping, the backfill check and the building of backfill files run on the calling thread;
    // only uploads and replies complete later.
    CompletableFuture<Void> resultFuture = doUpdateCloudIdsAndBackfill();

    // Onboarding is cleared on success and on failure alike.
    resultFuture.whenComplete(
      (result, err) ->
      {
        ((BIHistoryChannelConfig)channelConfig).setOnboarding(false);

        log.info("History channel activated");
      }
    );

    return BCompletableFutureWrapper.make(resultFuture);
  }

  public BCompletableFutureWrapper doCloudIdsUpdated()
  {
    // The auto export's exclusion vectors are refreshed before any state change.
    final BCloudHistoryAutoExportConfig autoExport = getExports().getAutoExport();
    autoExport.updateExcludedHistoryIdsVectors();
    final CompletableFuture<Void> resultFuture;

    stateLock.lock();

    try
    {
      // onboardingIdentifying returns to onboarding, because activation has not been requested yet
      // and activateChannel still has to run.
      if (BHistoryChannelState.onboardingIdentifying.equals(state))
      {
        setState(BHistoryChannelState.onboarding);
        resultFuture = CompletableFuture.completedFuture((Void)null);
      }
      else if (BHistoryChannelState.backfillingIdentifying.equals(state))
      {
        setState(BHistoryChannelState.backfillingNeedsCheck);
        resultFuture = CompletableFuture.completedFuture((Void)null);
      }
      else if (!BHistoryChannelState.identifying.equals(state))
      {
        log.fine("cloudId manager finished while in unexpected state " + state);
        resultFuture = new CompletableFuture<Void>();
        resultFuture.completeExceptionally(new IllegalStateException("cloudId update complete while in unexpected state " + state));
      }
      else
      {
        // From identifying the channel moves to checkingBackfill, releases the lock and runs the
        // check on this thread; the finally skips the unlock in that case.
        setState(BHistoryChannelState.checkingBackfill);
        stateLock.unlock();
        resultFuture = doUpdateCloudIdsAndBackfill();
        // Ends an activation that waited for the cloud ids, as doActivateChannel ends its own.
        resultFuture.whenComplete((result, err) -> ((BIHistoryChannelConfig)getChannelConfig()).setOnboarding(false));
      }
    }
    finally
    {
      if (stateLock.isHeldByCurrentThread())
      {
        stateLock.unlock();
      }
    }

    return BCompletableFutureWrapper.make(resultFuture);
  }

  //region BHistoriesChannel

  public void notifyExportConfigEnabled()
  {
    // Reacts to an export config being enabled so that its histories get counted. From normal, a
    // new check is queued. During a check, updateBackfill makes needBackfill's loop make another
    // pass. During a backfill, a new check is scheduled for when it ends. Other states are not
    // changed.
    stateLock.lock();

    try
    {
      if (BHistoryChannelState.normal.equals(state))
      {
        setState(BHistoryChannelState.checkingBackfill);
        stateLock.unlock();
        doUpdateCloudIdsAndBackfillAsync();
      }
      else if (BHistoryChannelState.checkingBackfill.equals(state))
      {
        updateBackfill.set(true);
      }
      else if (BHistoryChannelState.backfilling.equals(state))
      {
        setState(BHistoryChannelState.backfillingNeedsCheck);
      }
    }
    finally
    {
      if (stateLock.isHeldByCurrentThread())
      {
        stateLock.unlock();
      }
    }
  }

  // Resolves a cloud id to a local history. A mapped cloud id is looked up through historyIdMap,
  // and anything else is parsed as an encoded history id. A parse failure, an unknown history or a
  // null or empty argument gives an empty Optional.
  public Optional<BIHistory> getHistory(String cloudId)
  {
    if (cloudId != null && !cloudId.isEmpty())
    {
      BHistoryId historyId = historyIdMap.get(cloudId);

      if (historyId == null)
      {
        try
        {
          historyId = BHistoryId.make(cloudId);
        }
        catch (SyntaxException ex)
        {
          log.log(Level.FINE, "CloudId not found and unable to convert provided id into a historyId", ex);

          return Optional.empty();
        }
      }

      final BHistoryDatabase historyDb = getHistoryDb();

      try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
      {
        return Optional.ofNullable(conn.getHistory(historyId));
      }
    }
    else
    {
      log.fine("getHistory called with null or empty cloudId");
    }

    return Optional.empty();
  }

  // Every state other than normal counts as paused, including backfilling and the onboarding
  // states.
  public boolean getPaused()
  {
    return !BHistoryChannelState.normal.equals(state);
  }

  //endregion

  protected void initializeTimestampData()
  {
    // With no mapped ids there is nothing to ask for, and in Client & Server mode
    // getLastTimestamps asks the cloud on each send. Both cases therefore mark initialization done
    // at once.
    if (cloudIdMap.isEmpty() || ((BIHistoryChannelConfig)getChannelConfig()).getUpdateMode().equals(BHistoryUpdateMode.ClientServer))
    {
      setTimestampsInitialized();

      return;
    }

    // While identifying, initialization is put off without being marked done.
    if (BHistoryChannelState.identifying.equals(state))
    {
      log.fine("not initializing timestamps when in pending state.");

      return;
    }

    // An existing future is kept, so sendHistories callers waiting on it stay attached across the
    // retries, which re-enter this method.
    if (timestampInitializationFuture == null)
    {
      timestampInitializationFuture = new CompletableFuture<>();
    }

    CompletableFuture<GetLastTimestampsResult> future;
    future = getLastTimestampsData(cloudIdMap.values());
    // The timeout fails the request after one minute. If the reply came first,
    // completeExceptionally has no effect on the already completed future.
    scheduler.schedule(() -> future.completeExceptionally(new TimeoutException("get timestamps call timed out")), 1, TimeUnit.MINUTES);

    // The handler runs on the scheduler thread.
    future.whenCompleteAsync(
        (result, err) ->
        {
          if (err != null)
          {
            // Up to MAX_INIT_RETRIES retries with a growing delay. Retry n sleeps n times
            // RETRY_DELAY: 5 s, 10 s, and so on up to 25 s, 75 s in all. The sleep holds the
            // single scheduler thread, and an interrupt ends the retries.
            if (initRetries++ < MAX_INIT_RETRIES)
            {
              try
              {
                Thread.sleep(initRetries * RETRY_DELAY);
              }
              catch (InterruptedException e)
              {
                Thread.currentThread().interrupt();
                initRetries = 0;

                return;
              }

              // The retry sends a fresh request and reuses the same initialization future.
              initializeTimestampData();

              return;
            }
            else
            {
              // After the last retry, the waiters are released by completing the future normally,
              // and execution then falls through to the backfill step below.
              log.log(Level.WARNING, "Max retry attempt of Initialize Timestamp Data reached", log.isLoggable(Level.FINE) ? err : null);

              if (timestampInitializationFuture != null)
              {
                timestampInitializationFuture.complete(null);
                timestampInitializationFuture = null;
              }
            }
          }
          else
          {
            // Each returned timestamp is stored under the slot-escaped history id, mapped back
            // from the cloud id where known and otherwise taken from the key as returned. The
            // stored value is replaced even when the cloud's time is earlier.
            final BVector lastSent = getLastRecordSentTimes();

            for (Map.Entry<String, BAbsTime> entry : result.getLastTimestamps().entrySet())
            {
              try
              {
                BHistoryId historyId = historyIdMap.get(entry.getKey());
                String id = EscUtil.slot.escape(historyId != null ? historyId.encodeToString() : entry.getKey());

                if (lastSent.getSlot(id) == null)
                {
                  lastSent.add(id, entry.getValue());
                }
                else
                {
                  lastSent.set(id, entry.getValue());
                }
              }
              catch (Exception ex)
              {
                // A failure on one entry is logged, and the remaining entries are still stored.
                log.log(Level.INFO, "error updating timestamps", log.isLoggable(Level.FINE) ? ex : null);
              }
            }
          }

          initRetries = 0;

          // In the onboarding states neither the backfill check nor setTimestampsInitialized runs,
          // so timestampsInitialized stays false and waiters stay attached.
          if (!BHistoryChannelState.onboarding.equals(state) &&
            !BHistoryChannelState.onboardingIdentifying.equals(state))
          {
            CompletableFuture<Void> createBackfillFuture = null;

            try
            {
              if (needBackfill())
              {
                createBackfillFuture = createBackfill().whenComplete(
                  (backfillResult, backfillErr) ->
                  {
                    setTimestampsInitialized();
                  }
                );
              }
            }
            finally
            {
              // The finally marks initialization done when no backfill was created, including when
              // needBackfill threw. Otherwise marking waits for the backfill to finish, whatever
              // its outcome.
              if (createBackfillFuture == null)
              {
                setTimestampsInitialized();
              }
            }
          }
        },
      scheduler
    );
  }

  // Sets the flag and releases waiting sendHistories calls. The future is then cleared so a later
  // initialization creates a new one.
  private void setTimestampsInitialized()
  {
    timestampsInitialized = true;

    if (timestampInitializationFuture != null)
    {
      timestampInitializationFuture.complete(null);
      timestampInitializationFuture = null;
    }
  }

  // Splits the items into size-limited messages, queues each on the send-histories transport and
  // completes with the total record count. A configuration problem or an empty iterator throws
  // IllegalStateException here instead of failing the returned future.
  private CompletableFuture<Integer> sendHistoriesData(HistoryItemIterator historyItems)
  {
    checkChannelConfig(SEND_HISTORIES_ERROR, historyItems).ifPresent(
      errMsg ->
      {
        throw new IllegalStateException(errMsg);
      }
    );

    BChannelConfig config = getChannelConfig();
    BAbstractTransport transport = config.getTransport(ISendHistoriesHandler.getOperationId());
    BAbstractCloudLinkHandlerFactory msgFactory
      = (BAbstractCloudLinkHandlerFactory)getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")).getMessageHandlerFactory(
          getPlatformType(), transport.getTransportType())
      .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    CompletableFuture<Integer> result = new CompletableFuture<Integer>();
    ISendHistoriesHandler messageHandler = msgFactory.getMessageHandler(ISendHistoriesHandler.class, config);
    // Each batch stays within the operation's maximum message size; the container builds messages
    // with the handler's toMessage and add.
    ICloudLinkBatchContainer<HistoryBatchWrapper, HistoryItemWrapper> batchContainer
      = new HistoryItemBatchContainer(
          config.getMaxMessageSize(ISendHistoriesHandler.getOperationId()),
          messageHandler::toMessage,
          messageHandler::add
    );
    List<CompletableFuture<SendHistoriesResult>> sendFutures = new ArrayList<>();

    HistoryBatchIterator<HistoryBatchWrapper> batches
      = new HistoryBatchIterator<HistoryBatchWrapper>(historyItems, batchContainer);
    batches.forEachRemaining(
      b ->
      {
        CompletableFuture<SendHistoriesResult> resp = new CompletableFuture<SendHistoriesResult>();
        CompletableFuture<IMessageResponse> requestFuture = messageHandler.getFuture(resp);
        MessageWrapper<IMessage> wrapper = new MessageWrapper<>(b.getMessage(), requestFuture, transport.getMessageRetries());

        // Queuing runs in a privileged block, so the enqueue is checked against this code's
        // permissions rather than the caller's.
        AccessController.doPrivileged(
          (PrivilegedAction<Void>)() ->
          {
            config.enqueueMessage(ISendHistoriesHandler.getOperationId(), wrapper);

            return null;
          }
        );

        // A future that has already failed right after enqueue means the message was refused, and
        // the transport is not notified for it. A full transport queue or a SecurityException
        // aborts the remaining batches. The failed future is still collected, so the overall
        // result fails.
        if (resp.isCompletedExceptionally())
        {
          resp.exceptionally(
            (err) ->
            {
              if ((err instanceof IOException && err.getMessage().contains("Transport Queue is full, try again later.")) ||
                err instanceof SecurityException)
              {
                batches.abort();
              }

              return null;
            }
          );
          sendFutures.add(resp);

          return;
        }
        else
        {
          transport.notifyPending();
        }

        // In PubSub mode the local last-sent times are the only record of progress, so each
        // successful batch moves them forward. A stored time is only ever raised, never lowered,
        // even when replies arrive out of order.
        if (((BIHistoryChannelConfig)getChannelConfig()).getUpdateMode() == BHistoryUpdateMode.PubSub)
        {
          resp.whenComplete(
            (response, err) ->
            {
              if (err == null)
              {
                BVector lastSent = getLastRecordSentTimes();

                for (Map.Entry<String, BAbsTime> entry : b.getMessageLastTimes().entrySet())
                {
                  String key = EscUtil.slot.escape(entry.getKey());

                  if (lastSent.getSlot(key) == null)
                  {
                    lastSent.add(key, entry.getValue());
                  }
                  else if (lastSent.get(key).as(BAbsTime.class).getMillis() < entry.getValue().getMillis())
                  {
                    lastSent.set(key, entry.getValue());
                  }
                }
              }
            }
          );
        }

        sendFutures.add(resp);
      }
    );
    // The result fails if any batch fails; otherwise the record counts are summed, so batches of
    // 100, 100 and 37 records give 237. With no batches at all, allOf completes at once and the
    // total is 0. join does not block there because allOf has already completed.
    CompletableFuture<Void> allReqs = CompletableFuture.allOf(sendFutures.toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY));

    allReqs.whenComplete(
      (resp, err) ->
      {
        if (err != null)
        {
          result.completeExceptionally(err);
        }
        else
        {
          int recordCount = sendFutures.stream().mapToInt(f -> f.join().getRecordCount()).sum();

          result.complete(recordCount);
        }
      }
    );
    return result;
  }

  // Requests last timestamps for the given cloud ids, in messages of at most
  // getLastTimestampIdLimit ids each. An empty collection or a configuration problem gives a
  // failed future rather than an exception.
  protected CompletableFuture<GetLastTimestampsResult> getLastTimestampsData(Collection<String> historyIds)
  {
    CompletableFuture<GetLastTimestampsResult> result = new CompletableFuture<>();

    log.finest("Checking channel config before getting the last timestamps.");

    Optional<String> errMsg = checkChannelConfig(GET_LAST_TIMESTAMPS_ERROR, historyIds.iterator());

    if (errMsg.isPresent())
    {
      result.completeExceptionally(new IllegalStateException(errMsg.get()));

      return result;
    }

    BAbstractTransport transport = getChannelConfig().getTransport(IGetLastTimestampsHandler.getOperationId());
    BAbstractCloudLinkHandlerFactory msgFactory
      = (BAbstractCloudLinkHandlerFactory)getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")).getMessageHandlerFactory(
        getPlatformType(), transport.getTransportType())
      .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    IGetLastTimestampsHandler messageHandler = msgFactory.getMessageHandler(IGetLastTimestampsHandler.class, getChannelConfig());
    final int limit = ((BIHistoryChannelConfig)getChannelConfig()).getLastTimestampIdLimit();

    if (historyIds.size() <= limit)
    {
      sendHistoryIds(messageHandler, historyIds, true, result, transport);
    }
    else
    {
      // Example with 250 ids and a limit of 100: splitCount is 3, the loop sends two messages of
      // 100 as non-final, and the remaining 50 go after it as final. With exactly 200 ids, the
      // loop sends the second message with isFinal true because count equals the size, and no
      // trailing message follows.
      int splitCount = (int)Math.ceil((double)historyIds.size() / (double)limit);
      CompletableFuture<GetLastTimestampsResult>[] results = new CompletableFuture[splitCount];
      List<String> historyIdList = new ArrayList<>();
      int count = 0;
      int futureId = 0;

      for (String id : historyIds)
      {
        historyIdList.add(id);
        ++count;

        if (count % limit == 0)
        {
          results[futureId] = new CompletableFuture<>();
          sendHistoryIds(messageHandler, historyIdList, count == historyIds.size(), results[futureId++], transport);
          // The list is reused; it is cleared only after sendHistoryIds has built the message from
          // it.
          historyIdList.clear();
        }
      }

      if (!historyIdList.isEmpty())
      {
        results[futureId] = new CompletableFuture<>();
        sendHistoryIds(messageHandler, historyIdList, true, results[futureId], transport);
      }

      // The chunk replies are merged into one composite result; if any chunk fails, the combined
      // future fails.
      result = CompletableFuture.allOf(results)
        .thenApply(v ->
        {
          CompositeGetLastTimestampsResult timestampsResult = new CompositeGetLastTimestampsResult();

          for (CompletableFuture<GetLastTimestampsResult> res : results)
          {
            timestampsResult.addLastTimestamps(res.join().getLastTimestamps());
          }

          return timestampsResult;
        });
    }

    // A single notification wakes the transport after all chunks are queued.
    transport.notifyPending();

    return result;
  }

  // Builds one message from the ids and queues it; isFinal marks the last message of a request.
  // The wrapper ties the transport reply to result and carries the transport's retry count. The
  // caller notifies the transport.
  private void sendHistoryIds(IGetLastTimestampsHandler messageHandler,
                              Collection<String> historyIds, boolean isFinal, CompletableFuture<GetLastTimestampsResult> result,
                              BAbstractTransport transport)
  {
    messageHandler.add(historyIds);
    IMessage message = messageHandler.toMessage(isFinal);
    MessageWrapper<IMessage> wrapper = new MessageWrapper<IMessage>(
        message, messageHandler.getFuture(result, message), transport.getMessageRetries()
    );

    AccessController.doPrivileged(
      (PrivilegedAction<Void>)() ->
      {
        getChannelConfig().enqueueMessage(IGetLastTimestampsHandler.getOperationId(), wrapper);

        return null;
      }
    );
  }

  // Queues a single final query for one history's records. A history without a mapped cloud id is
  // queried by its encoded history id.
  private CompletableFuture<GetHistoriesResult> getHistoriesData(BHistoryId historyId, BAbsTime start, BAbsTime end,
    boolean descending, int maxRecordCount, boolean requestPrevRecord, boolean requestNextRecord)
  {
    CompletableFuture<GetHistoriesResult> result = new CompletableFuture<GetHistoriesResult>();
    Optional<String> errMsg = checkChannelConfig(GET_HISTORIES_ERROR, Collections.singleton(historyId).iterator());

    if (errMsg.isPresent())
    {
      result.completeExceptionally(new IllegalStateException(errMsg.get()));

      return result;
    }

    BAbstractTransport transport = getChannelConfig().getTransport(IGetHistoriesHandler.getOperationId());
    BAbstractCloudLinkHandlerFactory msgHandlerFactory
      = (BAbstractCloudLinkHandlerFactory)getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")).getMessageHandlerFactory(
        getPlatformType(), transport.getTransportType())
      .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    IGetHistoriesHandler messageHandler = msgHandlerFactory.getMessageHandler(IGetHistoriesHandler.class, getChannelConfig());
    String cloudId = cloudIdMap.get(historyId);

    if (cloudId == null)
    {
      cloudId = historyId.encodeToString();
    }

    messageHandler.add(cloudId, start, end, descending, maxRecordCount, requestPrevRecord, requestNextRecord);

    MessageWrapper<IMessage> wrapper = new MessageWrapper<IMessage>(
      messageHandler.toMessage(true),
      messageHandler.getFuture(result),
      transport.getMessageRetries()
    );

    AccessController.doPrivileged(
      (PrivilegedAction<Void>)() ->
        {
          getChannelConfig().enqueueMessage(IGetHistoriesHandler.getOperationId(), wrapper);

          return null;
        }
    );
    transport.notifyPending();

    return result;
  }

  // Combines the common configuration errors with a no-data error when the iterator is null or
  // empty, and returns empty when there is no error at all. Example with no configuration error
  // and no data: the result is "Could not get histories: No data supplied". The builder's last
  // character is dropped; when the no-data text was appended, that character is its ';'.
  private Optional<String> checkChannelConfig(String prefix, Iterator<?> historyData)
  {
    StringBuilder err = checkChannelConfigCommon(prefix);

    if (historyData == null || !historyData.hasNext())
    {
      if (err.length() > 0)
      {
        log.info(() -> String.format("%s: %s", err, NO_DATA));
        err.append(NO_DATA).append(';');
      }
      else
      {
        log.info(() -> String.format("%s: %s", prefix, NO_DATA));
        err.append(String.format("%s: %s", prefix, NO_DATA)).append(';');
      }
    }

    return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }

  // Maps the ids of every export config, enabled or not, for the side effects on the id maps and
  // the auto-export exclusions; the returned list is not used.
  private void updateCloudIdsFromAllHistoryExports()
  {
    Set<BHistoryId> historyIdSet = new HashSet<>();

    BCloudHistoryExportConfig[] configs = getExports().getChildren(BCloudHistoryExportConfig.class);

    for (BCloudHistoryExportConfig config : configs)
    {
      historyIdSet.addAll(config.getHistoryIdSet());
    }

    BHistoryDatabase histDb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();

    try (HistorySpaceConnection histDbConn = histDb.getDbConnection(null))
    {
      updateCloudIds(historyIdSet, histDbConn);
    }
  }

  // Returns, in input order, only the ids that updateCloudId could map. The monitor keeps the two
  // id maps and the exclusion updates in step while a batch is processed.
  protected List<BHistoryId> updateCloudIds(Collection<BHistoryId> historyIds, HistorySpaceConnection conn)
  {
    synchronized (updateCloudIdsSyncObject)
    {
      boolean cloudIdRequired = ((BIHistoryChannelConfig)getChannelConfig()).getCloudIdRequired();
      List<BHistoryId> mappedHistoryIds = new ArrayList<>();

      for (BHistoryId historyId : historyIds)
      {
        updateCloudId(historyId, conn, cloudIdRequired).ifPresent(
          ignored ->
          {
            mappedHistoryIds.add(historyId);
          }
        );
      }

      return mappedHistoryIds;
    }
  }

  // Resolves the cloud id for one history and keeps both maps and the auto-export exclusion in
  // step; an empty result means the history must not be sent. The nested synchronized on the same
  // object is reentrant.
  private Optional<String> updateCloudId(BHistoryId historyId, HistorySpaceConnection historyDbConn, boolean cloudIdRequired)
  {
    synchronized (updateCloudIdsSyncObject)
    {
      // A history that no longer exists is removed from both maps.
      if (!historyDbConn.exists(historyId))
      {
        String cloudId = cloudIdMap.remove(historyId);

        if (cloudId != null)
        {
          historyIdMap.remove(cloudId);
        }

        log.warning(() -> String.format("History does not exist for historyId %s", historyId.encodeToString()));

        return Optional.empty();
      }

      String cloudId = historyId.encodeToString();

      // A cached value that differs from the encoded history id came from the cloud id manager and
      // is returned without asking it again. A cached value equal to the encoded id falls through,
      // so a cloud id assigned since then can replace it.
      if (cloudIdMap.containsKey(historyId))
      {
        String rv = cloudIdMap.get(historyId);

        if (!cloudId.equals(rv))
        {
          return Optional.of(rv);
        }
      }

      boolean cloudIdFound = false;

      // A missing connection service gives an empty result here, the same as the manager having no
      // id.
      final Optional<String> optCloudId = getConnectionService().flatMap(ccs -> ccs.getCloudIdManager().getHistoryCloudId(historyId));

      if (optCloudId.isPresent())
      {
        cloudIdFound = true;
        cloudId = optCloudId.get();
      }

      // When no cloud id is required, the encoded history id serves as the cloud id. Example: with
      // cloudIdRequired set and no id from the manager, the history is excluded from the auto
      // export and dropped; a later pass that finds the id registers it and removes the exclusion.
      if (!cloudIdRequired || cloudIdFound)
      {
        cloudIdMap.put(historyId, cloudId);
        historyIdMap.put(cloudId, historyId);

        BCloudHistoryAutoExportConfig autoExport = getExports().getAutoExport();

        autoExport.removeExclusion(historyId, 4);

        return Optional.of(cloudId);
      }
      else
      {
        BCloudHistoryAutoExportConfig autoExport = getExports().getAutoExport();

        autoExport.excludeHistoryId(historyId, 4);

        return Optional.empty();
      }
    }
  }

  protected BHistoryDatabase getHistoryDb()
  {
    BHistoryService historyService = (BHistoryService)Sys.getService(BHistoryService.TYPE);

    return historyService.getDatabase();
  }

  // Refreshes the id mappings and then runs the backfill check, which moves the state to
  // backfilling or normal. The returned future carries createBackfill's outcome; a failure is
  // logged here but still reaches the caller.
  protected CompletableFuture<Void> doUpdateCloudIdsAndBackfill()
  {
    final CompletableFuture<Void> resultFuture;

    updateCloudIdsFromAllHistoryExports();

    if (needBackfill())
    {
      resultFuture = createBackfill().whenComplete(
        (result, err) ->
        {
          if (err != null)
          {
            log.log(Level.FINE, "Backfill failed during doUpdateCloudIdsAndBackfill", err);
          }
        }
      );
    }
    else
    {
      resultFuture = CompletableFuture.completedFuture(null);
    }

    return resultFuture;
  }

  // Runs the same work on the scheduler thread; the resulting future is not kept.
  protected void doUpdateCloudIdsAndBackfillAsync()
  {
    scheduler.execute(this::doUpdateCloudIdsAndBackfill);
  }

  // Counts the records newer than each history's last sent time across the enabled export configs,
  // and returns true as soon as the total exceeds the configured threshold. Counting happens only
  // in checkingBackfill. The state ends as backfilling when the result is true and as normal when
  // it is false, and the early returns leave it untouched.
  protected boolean needBackfill()
  {
    if (!isOperational())
    {
      log.warning("Histories channel cannot check if a backfill is needed as it is not operational");

      return false;
    }

    if (!BHistoryChannelState.checkingBackfill.equals(state))
    {
      log.finer(() -> String.format("in needBackfill with state %s", state.getDisplayTag(null)));

      return false;
    }

    boolean error = false;

    BVector lastSentTimes = getLastRecordSentTimes();
    BHistoryDatabase historyDb = getHistoryDb();
    if (historyDb == null)
    {
      log.warning("Unable to get histories database to assess the need for backfill.");

      return false;
    }

    BIHistoryChannelConfig channelConfig = (BIHistoryChannelConfig)getChannelConfig();
    channelConfig.setBackfillStatus(lex.getText("history.backfill.calculating"));
    log.info("Determining if a history backfill is needed");

    // Setting the flag makes the loop below run at least once; notifyExportConfigEnabled sets it
    // again to request another pass.
    updateBackfill.set(true);
    BAbsTime start = BAbsTime.now();
    int recordThreshold = channelConfig.getBackfillRecordThreshold();
    int recordCount = 0;
    Set<BCloudHistoryExportConfig> disabledConfigs = new HashSet<>();

    try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
    {
      BCloudHistoryExportConfig[] configs = getExports().getChildren(BCloudHistoryExportConfig.class);

      // Each pass clears the flag. A later pass looks only at configs that were disabled in
      // earlier passes, and the count keeps growing across passes.
      while (updateBackfill.getAndSet(false))
      {
        for (BCloudHistoryExportConfig config : configs)
        {
          if (config.getEnabled())
          {
            for (BHistoryId historyId : config.getHistoryIdSet())
            {
              // If new ids started arriving, the check stops and leaves the state identifying, so
              // the cloudIdsUpdated path starts a new check later.
              if (BHistoryChannelState.identifying.equals(state))
              {
                log.finer("state changed to pending, ending backfill check.");

                return false;
              }

              // Histories without a cloud id cannot be sent, so they are not counted.
              if (cloudIdMap.get(historyId) == null) continue;

              try
              {
                BITable<BHistoryRecord> table = getHistoryTable(lastSentTimes, conn, historyId);
                try (TableCursor<BHistoryRecord> cursor = table.cursor())
                {
                  recordCount += cursor.stream().count();
                }

                // The comparison is strictly greater. With a threshold of 1000, configs holding
                // 600 and 500 pending records give 1100 and start a backfill, while 600 and 400
                // give exactly 1000 and do not.
                if (recordCount > recordThreshold)
                {
                  log.info("A history backfill is needed as the number of records exceeds the backfill threshold");
                  log.fine(() -> "needBackfill finished in " + (BAbsTime.now().getMillis() - start.getMillis() + "ms"));
                  stateLock.lock();

                  try
                  {
                    setState(BHistoryChannelState.backfilling);
                  }
                  finally
                  {
                    stateLock.unlock();
                  }

                  return true;
                }
              }
              catch (HistoryException ex)
              {
                // A counting failure is logged and the history is skipped. The failed status
                // written here is not replaced by the not-needed status below, although the state
                // still becomes normal.
                error = true;

                channelConfig.setBackfillStatus(lex.getText("history.backfill.failed", new Object[]{BAbsTime.now().encodeToString()}));

                log.log(Level.INFO, "Error counting history records for " + historyId.encodeToString(),
                  log.isLoggable(Level.FINE) ? ex : null);
              }
            }
          }
          else
          {
            disabledConfigs.add(config);
          }
        }

        // If notifyExportConfigEnabled asked for another pass during this one, the next pass
        // covers only the configs seen disabled.
        if (updateBackfill.get())
        {
          configs = disabledConfigs.toArray(HISTORY_EXPORT_CONFIGS);
        }
      }
    }

    if (!error)
    {
      log.info(String.format("A history backfill is not needed as there are %d pending records, " +
        "which is less than the backfill threshold of %d records.", recordCount, recordThreshold));

      channelConfig.setBackfillStatus(lex.getText("history.backfill.notNeeded", new Object[]{BAbsTime.now().encodeToString()}));
    }

    log.fine(() -> "needBackfill finished in " + (BAbsTime.now().getMillis() - start.getMillis() + "ms"));
    stateLock.lock();

    try
    {
      setState(BHistoryChannelState.normal);
    }
    finally
    {
      stateLock.unlock();
    }

    return false;
  }

  // Streams every unsent record of the enabled exports into bulk files, uploads them and completes
  // when all files are confirmed and their last-sent times are stored. The early failures below
  // report a failed backfill status and return a failed future without changing the state.
  protected CompletableFuture<Void> createBackfill()
  {
    CompletableFuture<Void> resultFuture = new CompletableFuture<>();
    BChannelConfig config = getChannelConfig();

    if (!isOperational())
    {
      ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.failed", new Object[]{BAbsTime.now().encodeToString()}));

      log.warning("Histories channel cannot create backfill as it is not operational");

      resultFuture.completeExceptionally(new Exception("Histories channel cannot create backfill as it is not operational"));

      return resultFuture;
    }

    BVector lastSentTimes = getLastRecordSentTimes();
    BHistoryDatabase historyDb = getHistoryDb();
    if (historyDb == null)
    {
      ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.failed", new Object[]{BAbsTime.now().encodeToString()}));
      log.warning("need backfill: unable to get history db.");
      resultFuture.completeExceptionally(new Exception("unable to get history db"));
      return resultFuture;
    }

    // The uploader is requested from the connection service for this channel on each call.
    Optional<FileUploader> optUploader = getConnectionService().flatMap(c -> c.getFileUploader(this));
    if (!optUploader.isPresent())
    {
      ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.failed", new Object[]{BAbsTime.now().encodeToString()}));
      log.warning("need backfill: unable to get file uploader.");
      resultFuture.completeExceptionally(new Exception("unable to get file uploader"));
      return resultFuture;
    }
    FileUploader uploader = optUploader.get();
    BAbstractTransport transport = config.getTransport(ISendBulkHistoriesHandler.getOperationId());
    BAbstractCloudLinkHandlerFactory msgFactory
      = (BAbstractCloudLinkHandlerFactory)getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")).getMessageHandlerFactory(
        getPlatformType(), transport.getTransportType()).orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    List<CompletableFuture<Void>> futureList = new ArrayList<>();
    log.info("Performing history records backfill. It may take a while to upload all the records. Wait for the backfill to complete.");

    try (ISendBulkHistoriesHandler messageHandler = msgFactory.getMessageHandler(ISendBulkHistoriesHandler.class, config))
    {
      String systemId = ((BIHistoryChannelConfig)config).getSystemId();
      // lastTimes holds, per history, the newest record time in the current file. A new map starts
      // with each file, so a history split across two files gets its time recorded in each.
      Map<BHistoryId, BAbsTime> lastTimes = new HashMap<BHistoryId, BAbsTime>();

      try (HistoryDatabaseConnection conn = historyDb.getDbConnection(null))
      {
        BCloudHistoryExportConfig[] exports = getExports().getChildren(BCloudHistoryExportConfig.class);

        for (final BCloudHistoryExportConfig export : exports)
        {
          if (export.getEnabled())
          {
            ((BIHistoryChannelConfig)config).setBackfillStatus(
              lex.getText("history.backfill.creating.start", new Object[]{export.getName()}));

            log.info(String.format("Processing export config %s for history backfill", export.getName()));

            int currentHistoryIdNumber = 0;
            Set<BHistoryId> historyIdSet = export.getHistoryIdSet();

            for (final BHistoryId historyId : historyIdSet)
            {
              currentHistoryIdNumber++;

              if (currentHistoryIdNumber % BULK_HISTORY_LOG_FREQUENCY == 0)
              {
                int finalCurrentHistoryIdNumber = currentHistoryIdNumber;

                log.finest(() -> String.format("Processing history %d of %d for export config %s backfill",
                  finalCurrentHistoryIdNumber, historyIdSet.size(), export.getName()));
              }

              String cloudId = cloudIdMap.get(historyId);

              // Histories without a cloud id are left out of the backfill, matching their omission
              // from the count in needBackfill.
              if (cloudId == null) continue;

              BITable<BHistoryRecord> table = getHistoryTable(lastSentTimes, conn, historyId);

              try (TableCursor<BHistoryRecord> cursor = table.cursor())
              {
                // A history with no new records still gets BAbsTime.DEFAULT in lastTimes;
                // updateLastSentTimesWhenComplete keeps any later time already stored.
                BAbsTime lastTimestamp = BAbsTime.DEFAULT;

                for (BHistoryRecord rec : cursor)
                {
                  HistoryItem item = new HistoryItem(systemId, historyId, rec);
                  lastTimestamp = rec.getTimestamp();

                  int fileSize = messageHandler.add(new HistoryItemWrapper(item, cloudId));

                  // Once the file reaches the maximum size, it is sent with the times collected so
                  // far. Example: if the limit is reached at a record of history H stamped 10:05,
                  // that file records H at 10:05, and the next file, holding H's later records up
                  // to 10:30, records 10:30.
                  if (fileSize >= config.getMaxMessageSize(ISendBulkHistoriesHandler.getOperationId()))
                  {
                    lastTimes.put(historyId, lastTimestamp);
                    futureList.add(sendBulkHistoryFile(messageHandler, uploader, lastTimes, false));

                    lastTimes = new HashMap<BHistoryId, BAbsTime>();
                  }
                }

                lastTimes.put(historyId, lastTimestamp);
              }
              catch (HistoryException ex)
              {
                log.log(Level.INFO, "Error backfilling history records for " + historyId.encodeToString(),
                  log.isLoggable(Level.FINE) ? ex : null);
              }
            }

            ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.creating.finish", new Object[]{export.getName()}));

            log.info(String.format("Finished processing export config %s for history backfill", export.getName()));
          }
        }

        // Whatever is left in the handler is sent as the final file.
        if (messageHandler.hasData())
        {
          futureList.add(sendBulkHistoryFile(messageHandler, uploader, lastTimes, true));
        }
      }
    }
    catch (Exception e)
    {
      // Any exception cancels the files already started and replaces them with one failed future,
      // so the whole backfill fails.
      futureList.forEach(f -> f.cancel(true));
      futureList.clear();
      CompletableFuture<Void> extFut = new CompletableFuture<>();
      extFut.completeExceptionally(e);
      futureList.add(extFut);
    }

    ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.uploading"));

    resultFuture
      = CompletableFuture.allOf(futureList.toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY));

    resultFuture.whenComplete(
      (result, err) ->
      {
        if (err != null)
        {
          ((BIHistoryChannelConfig)config).setBackfillStatus(lex.getText("history.backfill.failed", new Object[]{BAbsTime.now().encodeToString()}));
          log.log(Level.WARNING, "History records backfill failed", log.isLoggable(Level.FINE) ? err : null);
        }
        else
        {
          ((BIHistoryChannelConfig)config).setBackfillStatus(
            lex.getText("history.backfill.completed", new Object[]{BAbsTime.now().encodeToString()}));

          log.info("History records backfill completed successfully");
        }

        stateLock.lock();

        try
        {
          // A failure after a successful attempt starts one more check. A failure right after a
          // failed attempt is treated like a success: it clears the flag and follows the
          // transitions below.
          if (err != null && !backfillError)
          {
            backfillError = true;

            setState(BHistoryChannelState.checkingBackfill);
            stateLock.unlock();

            doUpdateCloudIdsAndBackfillAsync();
          }
          else
          {
            backfillError = false;

            // backfillingIdentifying goes to identifying to wait for cloudIdsUpdated,
            // backfillingNeedsCheck starts a new check, and plain backfilling ends in normal.
            if (BHistoryChannelState.backfillingIdentifying.equals(state))
            {
              setState(BHistoryChannelState.identifying);
            }
            else if (BHistoryChannelState.backfillingNeedsCheck.equals(state))
            {
              setState(BHistoryChannelState.checkingBackfill);
              stateLock.unlock();

              doUpdateCloudIdsAndBackfillAsync();
            }
            else if (BHistoryChannelState.backfilling.equals(state))
            {
              setState(BHistoryChannelState.normal);
            }
            else
            {
              log.fine("backfill completed while in unexpected state " + state.getTag());
            }
          }
        }
        finally
        {
          if (stateLock.isHeldByCurrentThread())
          {
            stateLock.unlock();
          }
        }
      }
    );

    return resultFuture;
  }

  // Returns the records strictly after the stored last sent time. Without a stored BAbsTime, the
  // query starts 1 ms after BAbsTime.DEFAULT.
  private static BITable<BHistoryRecord> getHistoryTable(BVector lastSentTimes, HistoryDatabaseConnection conn, BHistoryId historyId)
  {
    BValue value = lastSentTimes.get(EscUtil.slot.escape(historyId.encodeToString()));
    BAbsTime lastTs = BAbsTime.DEFAULT;

    if (value instanceof BAbsTime) lastTs = (BAbsTime)value;

    BIHistory history = conn.getHistory(historyId);

    return conn.timeQuery(history, lastTs.add(BRelTime.make(1L)), null);
  }

  // Turns the handler's current content into a message and sends it. The returned future completes
  // only after the file's last-sent times have been stored. isFinal marks the last file of the
  // backfill.
  private CompletableFuture<Void> sendBulkHistoryFile(ISendBulkHistoriesHandler messageHandler, FileUploader uploader,
                                                      Map<BHistoryId, BAbsTime> fileLastTimes, boolean isFinal)
  {
    final CompletableFuture<Void> lastSentTimesUpdated;
    CompletableFuture<SendHistoriesResult> channelFuture = new CompletableFuture<SendHistoriesResult>();

    if (!isOperational())
    {
      log.fine("Histories channel cannot send bulk history file because it is not operational");

      lastSentTimesUpdated = new CompletableFuture<>();
      lastSentTimesUpdated.completeExceptionally(
        new RuntimeException("Histories channel cannot send bulk history file because it is not operational"));

      return lastSentTimesUpdated;
    }

    IMessage msg = messageHandler.toMessage(isFinal);

    // When no message is built, only the handler's future is wired up, and the last-sent times
    // follow whatever channelFuture does.
    if (msg == null)
    {
      messageHandler.getFuture(channelFuture, msg);

      lastSentTimesUpdated = updateLastSentTimesWhenComplete(fileLastTimes, channelFuture);
    }
    else if (msg instanceof FileUploadRequest)
    {
      // messageFuture is the future the handler returns for channelFuture. The upload outcome
      // completes it, while the last-sent times wait on channelFuture.
      CompletableFuture<IMessageResponse> messageFuture = messageHandler.getFuture(channelFuture, msg);

      lastSentTimesUpdated = updateLastSentTimesWhenComplete(fileLastTimes, channelFuture);

      log.finer(() -> String.format("Uploading history backfill file  %s", ((FileUploadRequest)msg).getFileName()));

      uploader.upload((FileUploadRequest)msg).whenComplete(
        (result, err) ->
        {
          if (err != null)
          {
            messageFuture.completeExceptionally(err);
          }
          else
          {
            //success
            messageFuture.complete(null);
          }
        }
      );
    }
    else
    {
      // Any other message type cannot be uploaded, so the file fails.
      lastSentTimesUpdated = new CompletableFuture<Void>();
      lastSentTimesUpdated.completeExceptionally(new Exception("Unable to generate upload request."));
    }

    return lastSentTimesUpdated;
  }

  // On success, each history's stored time is added if absent or raised if the file's time is
  // later, and it is never lowered. A failure is passed on without touching the vector.
  private CompletableFuture<Void> updateLastSentTimesWhenComplete(Map<BHistoryId, BAbsTime> fileLastTimes, CompletableFuture<SendHistoriesResult> future)
  {
    CompletableFuture<Void> lastSentTimesUpdated = new CompletableFuture<>();

    future.whenComplete(
      (result, err) ->
      {
        if (err != null)
        {
          lastSentTimesUpdated.completeExceptionally(err);
        }
        else
        {
          BVector lastSentTimes = getLastRecordSentTimes();

          for (Map.Entry<BHistoryId, BAbsTime> ltEntry : fileLastTimes.entrySet())
          {
            String key = EscUtil.slot.escape(ltEntry.getKey().encodeToString());
            if (lastSentTimes.getSlot(key) == null)
            {
              lastSentTimes.add(key, ltEntry.getValue());
            }
            else
            {
              if (lastSentTimes.get(key).as(BAbsTime.class).getMillis() < ltEntry.getValue().getMillis())
              {
                lastSentTimes.set(key, ltEntry.getValue());
              }
            }
          }

          lastSentTimesUpdated.complete(null);
        }
      }
    );

    return lastSentTimesUpdated;
  }

  // Builds a future that has already failed with the given message; sendHistories uses it for its
  // refusals.
  public CompletableFuture<Integer> sendHistoriesFailureMessage(String errorMessage)
  {
    CompletableFuture<Integer> result = new CompletableFuture<>();
    result.completeExceptionally(new Exception(errorMessage));
    return result;
  }

  //region Connection Status

  private void registerCallbacks()
  {
    // The link makes the cloud id manager's newCloudIdsAssigned topic invoke cloudIdsUpdated, and
    // the callback registration brings in beginNewIds.
    getConnectionService().ifPresent(
      ccs ->
      {
        ccs.getCloudIdManager().registerCallbacks(this);
        linkTo(ccs.getCloudIdManager(), BCloudIdManager.newCloudIdsAssigned, cloudIdsUpdated);
      }
    );

    BAbstractTransport transport = getChannelConfig().getTransport(ISendHistoriesHandler.getOperationId());

    // Connection callbacks are registered only for a connected transport; with any other
    // transport, onConnect and onDisconnect are not wired up here.
    if (transport instanceof BAbstractConnectedTransport)
    {
      BAbstractConnectedTransport connectedTransport = (BAbstractConnectedTransport)transport;
      connectedTransport.addConnectionCallback(this);
    }
  }

  // After a disconnect longer than backfillReconnectMinTime, an operational channel in normal
  // starts a backfill check. Example with a minimum of 5 minutes: 7 minutes offline triggers a
  // check, 2 minutes does not. The disconnect time is cleared in both cases.
  @Override
  public void onConnect()
  {
    stateLock.lock();

    try
    {
      if (disconnectTime != null)
      {
        long disconnectMillis = BAbsTime.now().getMillis() - disconnectTime.getMillis();
        disconnectTime = null;

        BIHistoryChannelConfig channelConfig = (BIHistoryChannelConfig)getChannelConfig();

        if (disconnectMillis > channelConfig.getBackfillReconnectMinTime().getMillis() &&
          isOperational() && BHistoryChannelState.normal.equals(state))
        {
          setState(BHistoryChannelState.checkingBackfill);
          stateLock.unlock();

          doUpdateCloudIdsAndBackfillAsync();
        }
      }
    } finally
    {
      if (stateLock.isHeldByCurrentThread())
      {
        stateLock.unlock();
      }
    }
  }

  @Override
  public void onDisconnect()
  {
    // Only the first disconnect since the last onConnect is recorded, so repeated disconnects are
    // measured from the earliest one.
    if (disconnectTime == null)
    {
      disconnectTime = BAbsTime.now();
    }
  }

  @Override
  public void beginNewIds()
  {
    stateLock.lock();

    try
    {
      // The current ordinal picks the identifying variant: one ordinal moves to
      // onboardingIdentifying, two move to identifying and two to backfillingIdentifying. Any
      // other state is kept.
      switch (state.getOrdinal())
      {
        case 0:
          setState(BHistoryChannelState.onboardingIdentifying);
          break;
        case 3:
        case 7:
          setState(BHistoryChannelState.identifying);
          break;
        case 4:
        case 6:
          setState(BHistoryChannelState.backfillingIdentifying);
          break;
        default:
          break;
      }
    } finally
    {
      stateLock.unlock();
    }
  }

  //endregion

  //region fields


  protected volatile CompletableFuture<Void> timestampInitializationFuture;

  // Set by setTimestampsInitialized. While it is false, a status change or a send restarts
  // timestamp initialization.
  private boolean timestampsInitialized;

  // True after a backfill attempt has failed, so a second failure in a row does not start another
  // check.
  private boolean backfillError;

  // Number of retries in the current initialization; it is reset after the handler finishes its
  // work and on interrupt.
  private int initRetries;

  // Null until fwStarted passes its connection-service guard.
  private ScheduledExecutorService scheduler;

  // Written only in updateCloudId, together with historyIdMap, which holds the reverse direction.
  private Map<BHistoryId, String> cloudIdMap;

  private Map<String, BHistoryId> historyIdMap;

  // Time of the first disconnect not yet followed by onConnect; null while connected.
  private BAbsTime disconnectTime;

  //endregion

  //region Properties

  private void setState(BHistoryChannelState newState)
  {
    // When the caller does not hold stateLock, the change is dropped with a CONFIG log, so every
    // state change has to be made inside the lock.
    if (!stateLock.isHeldByCurrentThread())
    {
      log.config(() -> String.format("attempting to set state without lock old state %s, new state %s",
        state.getTag(), newState.getTag()));

      return;
    }

    log.finer(() -> String.format("setting state from %s to %s", state.getTag(), newState.getTag()));
    state = newState;
    setDisplayState(state.getDisplayTag(null));
  }

  // Volatile so that checks made without the lock, as in sendHistories and needBackfill, see the
  // latest state.
  private volatile BHistoryChannelState state = BHistoryChannelState.onboarding;
  // Static, so all instances of this class lock the same ReentrantLock for their state changes.
  private static final ReentrantLock stateLock = new ReentrantLock();

  //endregion Properties

  //region Fields

  private final AtomicBoolean updateBackfill = new AtomicBoolean(false);

  // Empty array passed to toArray to give the result type.
  public static final BCloudHistoryExportConfig[] HISTORY_EXPORT_CONFIGS = new BCloudHistoryExportConfig[0];

  // Monitor held by updateCloudIds and updateCloudId.
  private final Object updateCloudIdsSyncObject = new Object();

  //endregion Fields

  //region Statics

  private static final Logger log = Logger.getLogger("cloudLink.channel.history");

  // Number of times the timestamp request is retried before giving up.
  private static final int MAX_INIT_RETRIES = 5;

  private static final long RETRY_DELAY = 5 * 1000;

  // createBackfill logs at FINEST on every 1000th history of an export.
  private static final int BULK_HISTORY_LOG_FREQUENCY = 1000;

  private static final String NO_DATA = "No data supplied";

  // Prefixes for checkChannelConfig's error messages, one for each kind of request.
  private static final String SEND_HISTORIES_ERROR = "Could not send histories";

  private static final String GET_LAST_TIMESTAMPS_ERROR = "Could not get last timestamps";

  private static final String GET_HISTORIES_ERROR = "Could not get histories";

  //endregion Statics
}
