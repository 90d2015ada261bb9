package com.tridium.cloudLink.history;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.util.MergedListsView;
import com.tridium.collection.BListTable;
import com.tridium.util.EscUtil;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.history.db.BArchiveHistoryProvider;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "maxArchiveResultsPerQuery",
    type = "int",
    defaultValue = "5000",
    facets = @Facet(name = "BFacets.MIN", value = "1"),
    override = true
  ),
  @NiagaraProperty(
    name = "cloudConnectionService",
    type = "baja:Ord",
    defaultValue = "BOrd.NULL"
  ),
  @NiagaraProperty(
    name = "historyArchiveCache",
    type = "BHistoryArchiveCache",
    defaultValue = "new BHistoryArchiveCache()"
  )
})
public class BCloudArchiveHistoryProvider extends BArchiveHistoryProvider {
  // The minimum of 1 keeps a query from being configured to return no records.
  public static final Property maxArchiveResultsPerQuery = newProperty(0, 5000, BFacets.make(BFacets.MIN, 1));

  public BOrd getCloudConnectionService() { return (BOrd) get(cloudConnectionService); }
  public void setCloudConnectionService(BOrd v) { set(cloudConnectionService, v, null); }
  public static final Property cloudConnectionService = newProperty(0, BOrd.NULL, null);

  public BHistoryArchiveCache getHistoryArchiveCache() { return (BHistoryArchiveCache) get(historyArchiveCache); }
  public void setHistoryArchiveCache(BHistoryArchiveCache v) { set(historyArchiveCache, v, null); }
  public static final Property historyArchiveCache = newProperty(0, new BHistoryArchiveCache(), null);

  @Override
  public Type getType() {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BCloudArchiveHistoryProvider.class);

  // Assigned only on a successful resolve; a later failed resolve leaves the previous value in
  // place.
  private BCloudConnectionService resolvedCcs;

  public boolean isLikelyToContainArchivedHistory(BHistoryConfig historyConfig, Context context) {
    // Get the Histories Channel from the CCS
    checkCloudConnectionService();

    if (!isOperational()) {
      return false;
    }

    BHistoriesChannel historiesChannel = (BHistoriesChannel) resolvedCcs.getChannel("History");

    if (historiesChannel == null || !historiesChannel.isOperational()) {
      log.warning("Histories channel is not operational");
      return false;
    }

    // The last-sent-times component is keyed by slot names, so the history id must be escaped the
    // same way here and in queryCloudDataStore.
    String historyId = EscUtil.slot.escape(historyConfig.getId().encodeToString());
    // True as soon as a slot exists, even if its time is still null.
    return historiesChannel.getLastRecordSentTimes().getSlot(historyId) != null;
  }

  protected Optional<Cursor<BHistoryRecord>> doTimeQuery(
    BHistoryConfig historyConfig, BAbsTime startTime, BAbsTime endTime, boolean descending, int limit, Context context
  ) {
    log.finest(() -> String.format(
      "Querying cloud archive history provider with parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
      historyConfig.getId().toString(), startTime.encodeToString(), endTime.encodeToString(), descending, limit
    ));

    BHistoryArchiveCache cache = getHistoryArchiveCache();
    // The cache check, the cloud query and the cache update all run under the cache's lock, so
    // concurrent queries wait rather than fill the same entry twice.
    synchronized (cache.getSyncObject()) {
      // Check the cache for a fully-cached result
      if (cache.hasEntry(historyConfig.getId(), startTime, endTime, descending, limit)) {
        return cache.getEntry(historyConfig.getId(), startTime, endTime, descending, limit)
          .map(HistoryArchiveCacheEntry::getCursor);

      } // Else, check the cache for a partially-cached result
      else if (cache.hasPartialEntry(historyConfig.getId(), startTime, endTime, descending)) {
        Optional<HistoryArchiveCacheEntry> maybePartialEntry = cache.getEntry(historyConfig.getId(),
          startTime, endTime, descending, limit);

        if (maybePartialEntry.isPresent()) {
          HistoryArchiveCacheEntry partialEntry = maybePartialEntry.get();

          // Determine the startTime to use when querying the cloud for additional results
          List<BHistoryRecord> cachedRecords = partialEntry.getRecords();
          // Relies on a partial entry holding at least one record; the last record's timestamp
          // marks where the cache stops.
          BAbsTime lastCachedTime = cachedRecords.get(cachedRecords.size() - 1).getTimestamp();

          // Starts the follow-up cloud query 1 ms past the last cached record so that record is
          // not fetched again; ascending, a last cached time of 10:00:00.000 gives a start of
          // 10:00:00.001, and descending, it gives an end of 09:59:59.999.
          BAbsTime newStartTime = descending ? startTime : lastCachedTime.add(BRelTime.make(1L));
          BAbsTime newEndTime = descending ? lastCachedTime.subtract(BRelTime.make(1L)) : endTime;
          // Only the shortfall is requested from the cloud; with a limit of 5000 and 3200 cached
          // records, 1800 more are asked for.
          int numCachedRecords = partialEntry.getRecordCount();

          // Query cloud data store
          Optional<GetHistoriesResult.RecordsWithContext> maybeCloudData = queryCloudDataStore(
            historyConfig, newStartTime, newEndTime, descending, limit - numCachedRecords, context
          );

          if (!maybeCloudData.isPresent()) {
            // When the cloud cannot be queried, the cached part alone is returned instead of
            // nothing.
            return Optional.of(partialEntry.getCursor());
          }

          GetHistoriesResult.RecordsWithContext cloudData = maybeCloudData.get();

          // Merge cloud data store query result with cached result
          Context mergedContext = partialEntry.getCursor().getContext();

          try {
            // Extract history boundary records from partial entry's cursor facets, and the cloud data's cursor facets
            BHistoryRecord preRecord = HistoryCursor.extractPreRecord(mergedContext.getFacets());
            BHistoryRecord postRecord = HistoryCursor.extractPostRecord(cloudData.getContext().getFacets());

            // Create a new merged context with the boundary records
            mergedContext = new BasicContext(
              mergedContext,
              HistoryCursor.makeBoundaryRecordFacets(preRecord, postRecord)
            );
          } catch (IOException ignored) {
            // If the boundary records cannot be read, the merged context keeps no boundary facets
            // rather than failing the query.
            mergedContext = new BasicContext(mergedContext, BFacets.NULL);
          }

          // Add total result count to the merged cursor's context.
          mergedContext = GetHistoriesResult.makeHistoryQueryResultCountContext(
            mergedContext, cachedRecords.size() + cloudData.getRecords().size()
          );

          // Merge the cached list and the cloud data store query result
          MergedListsView<BHistoryRecord> mergedRecords = new MergedListsView<>(cachedRecords, mergedContext);
          mergedRecords.addList(cloudData.getRecords());

          // Stores the merged view under the original query parameters, so a repeat of this query
          // can be answered from the cache alone.
          cache.addEntry(historyConfig.getId(), startTime, endTime, descending, limit, mergedRecords);

          return Optional.of(mergedRecords.getCursor());
        }
      }
      // Else, query cloud data store for the entire record set
      log.finest(() -> String.format(
        "Cloud archive history provider found no entry in cache with parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
        historyConfig.getId().toString(), startTime.encodeToString(), endTime.encodeToString(), descending, limit
      ));

      Optional<GetHistoriesResult.RecordsWithContext> maybeCloudData = queryCloudDataStore(
        historyConfig, startTime, endTime, descending, limit, context
      );

      if (!maybeCloudData.isPresent()) {
        return Optional.empty();
      }

      GetHistoriesResult.RecordsWithContext cloudData = maybeCloudData.get();

      // Add result to cache
      cache.addEntry(
        historyConfig.getId(), startTime, endTime, descending, limit,
        new MergedListsView<>(cloudData.getRecords(), cloudData.getContext())
      );

      // The caller gets its own cursor over the records, separate from the view held in the cache.
      return Optional.of(new BListTable<BHistoryRecord>(cloudData.getRecords(), cloudData.getContext()).cursor());
    }
  }

  protected Optional<GetHistoriesResult.RecordsWithContext> queryCloudDataStore(
    BHistoryConfig historyConfig, BAbsTime startTime, BAbsTime endTime, boolean descending, int limit, Context context
  ) {
    // Get the Histories Channel from the CCS
    checkCloudConnectionService();

    if (!isOperational()) {
      return Optional.empty();
    }

    BHistoriesChannel historiesChannel = (BHistoriesChannel) resolvedCcs.getChannel("History");

    if (historiesChannel == null || !historiesChannel.isOperational()) {
      log.warning("Histories channel is not operational");
      return Optional.empty();
    }

    BValue time = historiesChannel.getLastRecordSentTimes().get(EscUtil.slot.escape(historyConfig.getId().encodeToString()));

    // A missing slot or a null time means nothing was ever sent, so the cloud cannot hold records
    // for this history.
    if (time == null || time.as(BAbsTime.class) == BAbsTime.NULL) {
      // Skip querying cloud data store if this record has never been sent to cloud data store
      log.finest(() -> String.format(
        "Skipping cloud data store query for id %s as it has never been sent to cloud data store",
        historyConfig.getId()));
      return Optional.empty();
    }

    log.finest(() -> String.format(
      "Cloud archive history provider querying cloud date store with parameters (id=%s, start=%s, end=%s, descending=%b, limit=%d)",
      historyConfig.getId().toString(), startTime.encodeToString(), endTime.encodeToString(), descending, limit
    ));
    GetHistoriesResult.RecordsWithContext histories = historiesChannel.getHistories(
      historyConfig.getId(), startTime, endTime, descending, limit, false, false
    );

    // The channel's result may be null; that is treated the same as an unavailable cloud.
    return Optional.ofNullable(histories);
  }

  //region BComponent overrides
  @Override
  public void started() {
    BOrd ccsOrd = getCloudConnectionService();

    // With no ord configured, the station is searched and a service is used only when exactly one
    // is found.
    if (ccsOrd == BOrd.NULL) {
      // Try and find a CCS in this station
      List<BOrd> ccsOrds = CloudLinkUtils.findCloudConnectionServiceOrds();

      if (ccsOrds.size() == 1) {
        // If we find one, set its Ord on this component...
        setCloudConnectionService(ccsOrds.get(0));
        //...and attempt to resolve it
        checkCloudConnectionService();
      } else if (ccsOrds.size() > 1) {
        // If we find more than one, the ord must be specified
        setStatus(BStatus.fault);
        setFaultCause(lexicon.getText("noUniqueCloudConnectionService"));

      } else {
        // If we find none, one must be added
        setStatus(BStatus.fault);
        setFaultCause(lexicon.getText("noCloudConnectionService"));
      }
    } else {
      // The Ord is set so try to resolve
      checkCloudConnectionService();
    }
  }

  @Override
  public void changed(Property prop, Context context) {
    // Changes made before start are ignored because started() resolves the ord itself.
    if (!isRunning()) {
      return;
    }

    if (prop.equals(cloudConnectionService)) {
      checkCloudConnectionService();
    }
  }
  //endregion BComponent overrides

  //region Cloud Connection Service Check
  public void checkCloudConnectionService() {
    BOrd ccsOrd = getCloudConnectionService();

    if (ccsOrd == BOrd.NULL) {
      setStatus(BStatus.fault);
      setFaultCause(lexicon.getText("noCloudConnectionService"));
    } else {
      try {
        // A target of the wrong type throws here and is reported through the catch below.
        resolvedCcs = (BCloudConnectionService) ccsOrd.resolve(this).get();
        // If successfully resolved, but not operational yet, set component status to fault
        if (!resolvedCcs.isOperational()) {
          setStatus(BStatus.fault);
          setFaultCause(lexicon.getText("cloudConnectionServiceFault"));
        }
        else {
          setStatus(BStatus.ok);
          // The fault cause is cleared so a fault from an earlier check does not linger.
          setFaultCause("");
        }
      } catch (Exception e) {
        log.warning(() -> String.format("Cannot resolve Cloud Connection Service configuration: %s", e.getMessage()));
        setStatus(BStatus.fault);
        setFaultCause(lexicon.getText("noUniqueCloudConnectionService"));
      }
    }
  }
  //endregion Cloud Connection Service Check

  private static final Logger log = Logger.getLogger("cloudLink.channel.history");
  private static final Lexicon lexicon = Lexicon.make(BCloudArchiveHistoryProvider.class);
}
