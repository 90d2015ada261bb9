/*
 * Caches the results of history queries, keyed by history id and time range, in an access-ordered
 * map whose total record count is kept in currentRecordCount and held at or below maxRecordCount.
 * addEntry stores a result, trimming it to maxRecordCount if needed and evicting least recently
 * used entries from the front of the map until it fits. hasEntry and hasPartialEntry decide
 * whether a stored result can answer a request, and getEntry returns a trimmed copy and moves the
 * entry to the back. A single-thread executor made in started() runs removeStaleEntries every
 * tenth of timeToLive while records remain, dropping entries not read within timeToLive. All map,
 * count and schedule changes happen under syncObject, which getSyncObject exposes so callers can
 * hold it across several calls.
 */
package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.util.MergedListsView;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;

/**
 * An LRU cache for storing historical archive records up to a set limit.
 *  This class creates its own background scheduled executor to prune records.
 */
@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(name="currentRecordCount", type="int", defaultValue="0", flags = 7),
    @NiagaraProperty(name="maxRecordCount", type="int", defaultValue="12000", facets=@Facet(name = "BFacets.MIN", value="1")),
    @NiagaraProperty(name="timeToLive", type="BRelTime", defaultValue="BRelTime.makeMinutes(60)", facets=@Facet(name = "BFacets.MIN", value = "BRelTime.makeMinutes(15)"))
  }
)
@NiagaraAction(
  name="clearCache", flags = 256
)
public class BHistoryArchiveCache extends BComponent {
////////////////////////////////////////////////////////////////
// Property - currentRecordCount
////////////////////////////////////////////////////////////////
  
  public static final Property currentRecordCount = newProperty(7, 0, null);
  public int getCurrentRecordCount() {
    return getInt(currentRecordCount);
  }
  public void setCurrentRecordCount(int v) {
    setInt(currentRecordCount, v, null);
  }
  
  ////////////////////////////////////////////////////////////////
  // Property - maxRecordCount
  ////////////////////////////////////////////////////////////////
  
  public static final Property maxRecordCount = newProperty(0, 12000, BFacets.make("min", 1));
  public int getMaxRecordCount() {
    return getInt(maxRecordCount);
  }
  public void setMaxRecordCount(int v) {
    setInt(maxRecordCount, v, null);
  }
  
  ////////////////////////////////////////////////////////////////
  // Property - timeToLive
  ////////////////////////////////////////////////////////////////
  
  public static final Property timeToLive = newProperty(0, BRelTime.makeMinutes(60), BFacets.make("min", BRelTime.makeMinutes(15)));
  public BRelTime getTimeToLive() {
    return (BRelTime) get(timeToLive);
  }
  public void setTimeToLive(BRelTime v) {
    set(timeToLive, v, null);
  }
  
  ////////////////////////////////////////////////////////////////
  // Action - clearCache
  ////////////////////////////////////////////////////////////////
  
  public static final Action clearCache = newAction(256, null);
  public void clearCache() {
    invoke(clearCache, null, null);
  }
  
  //region Type
  
  @Override
  public Type getType() {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BHistoryArchiveCache.class);
  //endregion
  
  ///////////////////////////////////////////////////////////////////////////
  // Component Lifecycle Methods
  ///////////////////////////////////////////////////////////////////////////
  
  @Override
  public void started() throws Exception {
    super.started();
    // addEntry schedules on this executor the first time a record enters an empty cache, so the
    // component must be started before entries are added.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor(
      "cloudLink.history.historyArchiveCache.removeStaleCacheEntries", 2, TimeUnit.MINUTES);
  }
  
  @Override
  public void changed(Property p, Context cx) {
    super.changed(p, cx);
    
    // A pending stale check is cancelled and rerun at once, so entries are judged against the new
    // timeToLive; that run then reschedules itself at a tenth of the new value. With no pending
    // check there is nothing to judge and nothing is done.
    if (p.equals(timeToLive))
    {
      synchronized (syncObject)
      {
        if (removeStaleEntriesSchedule != null)
        {
          removeStaleEntriesSchedule.cancel(false);
          removeStaleEntriesSchedule = executor.schedule(this::removeStaleEntries, 0, TimeUnit.MILLISECONDS);
        }
      }
    }
    else if (p.equals(maxRecordCount))
    {
      synchronized (syncObject)
      {
        // Lowering the limit evicts least recently used entries until the total fits; for example,
        // with 12000 records held and the limit set to 8000, front entries are dropped until the
        // count is 8000 or less.
        while (getCurrentRecordCount() > getMaxRecordCount())
        {
          removeLRUEntry();
        }
      }
    }
  }
  
  @Override
  public void stopped() throws Exception {
    super.stopped();
    if (removeStaleEntriesSchedule != null)
    {
      // Unlike the other cancels, this one interrupts a running check, and the executor is then
      // shut down; cached entries themselves stay in the map.
      removeStaleEntriesSchedule.cancel(true);
    }
    if (executor != null)
    {
      executor.shutdownNow();
    }
  }
  
  public Object getSyncObject()
  {
    return  syncObject;
  }
  
  public boolean hasPartialEntry(BHistoryId id, BAbsTime start, BAbsTime end, boolean descending)
  {
    // Only id, start and end form the key, so direction and limit are checked against what the
    // stored entry records.
    HistoryArchiveCacheKey key = new HistoryArchiveCacheKey(id, start, end);
    synchronized (syncObject)
    {
      if (!cache.containsKey(key))
      {
        log.finest(() -> String.format("History archive cache did not find partial entry for parameters (id=%s, start=%s, end=%s, descending=%b)",
          id.toString(), start.encodeToString(), end.encodeToString(), descending));
        return false;
      }
      HistoryArchiveCacheEntry entry = cache.get(key);
      // If entry contains less than the set limit it's considered to contain all records
      if (entry.getRecordCount() < entry.getRecordLimit())
      {
        log.finest(() -> String.format("History archive cache found partial entry containing %d records for parameters (id=%s, start=%s, end=%s, descending=%b)",
          entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending));
        return true;
      }
      // If the descending parameter matches the entry holds at least part of what we need
      if (descending == entry.getDescending())
      {
        log.finest(() -> String.format("History archive cache found partial entry containing %d records for parameters (id=%s, start=%s, end=%s, descending=%b)",
          entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending));
        return true;
      }

      log.finest(() -> String.format("History archive cache did not find partial entry for parameters (id=%s, start=%s, end=%s, descending=%b)",
        id.toString(), start.encodeToString(), end.encodeToString(), descending));
      return false;
    }
  }
  
  public boolean hasEntry(BHistoryId id, BAbsTime start, BAbsTime end, boolean descending, int limit)
  {
    HistoryArchiveCacheKey key = new HistoryArchiveCacheKey(id, start, end);
    synchronized (syncObject)
    {
      if (!cache.containsKey(key))
      {
        log.finest(() -> String.format("History archive cache did not find entry for parameters " +
          "(id=%s, start=%s, end=%s, descending=%b, limit=%d)",
          id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
        return false;
      }
      HistoryArchiveCacheEntry entry = cache.get(key);
      // If entry contains less than the set limit it's considered to contain all records
      if (entry.getRecordCount() < entry.getRecordLimit())
      {
        log.finest(() -> String.format("History archive cache found entry containing %d records for parameters " +
          "(id=%s, start=%s, end=%s, descending=%b, limit=%d)",
          entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
        return true;
      }
      // If the descending parameter matches and the entry's limit is at least what we're looking for we have what we need
      if (descending == entry.getDescending() && entry.getRecordLimit() >= limit)
      {
        log.finest(() -> String.format("History archive cache found entry containing %d records for parameters " +
          "(id=%s, start=%s, end=%s, descending=%b, limit=%d)",
          entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
        return true;
      }

      log.finest(() -> String.format("History archive cache did not find entry for parameters " +
        "(id=%s, start=%s, end=%s, descending=%b, limit=%d)",
        id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
      return false;
    }
  }
  
  public Optional<HistoryArchiveCacheEntry> getEntry(BHistoryId id, BAbsTime start, BAbsTime end, boolean descending, int limit)
  {
    synchronized (syncObject)
    {
      // The partial test is used, so the returned entry can hold fewer records than limit; the
      // nested lock on syncObject is reentrant.
      if (!hasPartialEntry(id, start, end, descending))
      {
        return Optional.empty();
      }
      HistoryArchiveCacheKey key = new HistoryArchiveCacheKey(id, start, end);
      HistoryArchiveCacheEntry entry = cache.get(key);
      // Create a new entry with appropriately-trimmed list of records based on parameters
      HistoryArchiveCacheEntry modifiedEntry = HistoryArchiveCacheEntry.makeModifiedEntry(entry, descending, limit);
      // Update last accessed time and move the entry to the end of the LRU map
      entry.setLastAccessedTime(BAbsTime.now());
      // LinkedHashMap keeps insertion order and put on an existing key does not move it, so remove
      // then put sends the key to the back, leaving the least recently used entry at the front for
      // removeLRUEntry.
      cache.remove(key);
      cache.put(key, entry);
      log.finest(() -> String.format("History archive cache retrieved entry containing %d records for parameters " +
        "(id=%s, start=%s, end=%s, descending=%b, limit=%d)",
        entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
      return Optional.of(modifiedEntry);
    }
  }
  
  public void addEntry(BHistoryId id, BAbsTime start, BAbsTime end, boolean descending, int limit, MergedListsView<BHistoryRecord> records)
  {
    synchronized (syncObject)
    {
      // If first record added to an empty cache, schedule a check for stale entries
      if (getCurrentRecordCount() == 0)
      {
        // The stale check runs at a tenth of timeToLive: the 60 minute default gives 360000 ms,
        // and the 15 minute minimum gives 90000 ms.
        long delay = Math.round(getTimeToLive().getMillis() / 10d);
        log.finest(() -> String.format("Scheduling history archive cache stale entry check in %d ms", delay));
        removeStaleEntriesSchedule = executor.schedule(this::removeStaleEntries, delay, TimeUnit.MILLISECONDS);
      }
      HistoryArchiveCacheKey key = new HistoryArchiveCacheKey(id, start, end);
      HistoryArchiveCacheEntry entry;
      // Create a new entry with the passed-in records if the list's size is within limits, or a subview if it's not
      if (records.size() > getMaxRecordCount())
      {
        // Cursor in the original MergedListsView for the query that was just run will have information on all matching records,
        // but we only want to store the number of records that fit within our maxRecordCount.
        // Generate a cursor context with the updated pre-record and post-record values as well as the updated count
        Context cursorContext = records.getCursor().getContext();
        // If reading the boundary records fails, the count facet below is layered on Context.NULL
        // and the stored cursor context carries no pre-record or post-record.
        Context limitedContext = Context.NULL;
        try
        {
          BHistoryRecord preRecord = HistoryCursor.extractPreRecord(cursorContext.getFacets());
          // Index maxRecordCount is the first record left out, so it becomes the post-record; for
          // example, with 15000 records and a limit of 12000, records 0 to 11999 are kept and
          // record 12000 marks where the next read would resume.
          BHistoryRecord newPostRecord = records.get(getMaxRecordCount());
          limitedContext = new BasicContext(cursorContext, HistoryCursor.makeBoundaryRecordFacets(preRecord, newPostRecord));
        }
        catch (IOException ignored)
        {
          // Use Context.NULL
        }
        limitedContext = GetHistoriesResult.makeHistoryQueryResultCountContext(limitedContext, getMaxRecordCount());
        records.setCursorContext(limitedContext);
        MergedListsView<BHistoryRecord> subview = records.subView(0, getMaxRecordCount());
        if (subview == null || subview.size() == 0)
        {
          log.config("subview contains no records.");
          return;
        }
        // The recordLimit stored here is maxRecordCount, not the requested limit, so the stored
        // count equals the limit and hasEntry treats the trimmed entry as full, not complete.
        entry = new HistoryArchiveCacheEntry(
          id, start, end, descending, getMaxRecordCount(), subview, BAbsTime.now(), BAbsTime.now());
      }
      else
      {
        entry = new HistoryArchiveCacheEntry(
          id, start, end, descending, limit, records, BAbsTime.now(), BAbsTime.now());
      }
      // A result for the same key replaces the old one; its records are taken off the count first,
      // and because it has already left the map the eviction loop cannot pick it.
      HistoryArchiveCacheEntry oldEntry = cache.remove(key);
      if (oldEntry != null)
      {
        setCurrentRecordCount(getCurrentRecordCount() - oldEntry.getRecordCount());
      }
      // Remove entries from the cache, using LRU selection, as long as the current set is too large
      // to fit the new entry
      while (!entryWillFit(entry))
      {
        removeLRUEntry();
      }
      setCurrentRecordCount(getCurrentRecordCount() + entry.getRecordCount());
      cache.put(key, entry);
      log.finest(() -> String.format("History archive cache added entry containing %d records for parameters " +
        "(id=%s, start=%s, end=%s, descending=%b, limit=%d)",
        entry.getRecordCount(), id.toString(), start.encodeToString(), end.encodeToString(), descending, limit));
    }
  }
  
  // Handler for the clearCache action; after it, the count is zero, so the next addEntry schedules
  // a fresh stale check.
  public void doClearCache()
  {
    synchronized (syncObject)
    {
      setCurrentRecordCount(0);
      cache.clear();
      if (removeStaleEntriesSchedule != null)
      {
        removeStaleEntriesSchedule.cancel(false);
        removeStaleEntriesSchedule = null;
      }
    }
  }
  
  protected boolean entryWillFit(HistoryArchiveCacheEntry entry)
  {
    synchronized (syncObject)
    {
      // For example, 11000 held plus a 1500 record entry against a limit of 12000 gives 12500,
      // which does not fit, so eviction continues.
      return getCurrentRecordCount() + entry.getRecordCount() <= getMaxRecordCount();
    }
  }
  
  protected void removeLRUEntry()
  {
    synchronized (syncObject)
    {
      Iterator<Map.Entry<HistoryArchiveCacheKey, HistoryArchiveCacheEntry>> it = cache.entrySet().iterator();
      // The map must not be empty, because next() throws NoSuchElementException on an empty
      // iterator; callers call this only while the tracked count is too high.
      Map.Entry<HistoryArchiveCacheKey, HistoryArchiveCacheEntry> mapEntry = it.next();
      setCurrentRecordCount(getCurrentRecordCount() - mapEntry.getValue().getRecordCount());
      it.remove();
    }
  }
  
  public void removeStaleEntries()
  {
    synchronized (syncObject)
    {
      try
      {
        Iterator<Map.Entry<HistoryArchiveCacheKey, HistoryArchiveCacheEntry>> it = cache.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry<HistoryArchiveCacheKey, HistoryArchiveCacheEntry> mapEntry = it.next();
          BAbsTime lastAccessed = mapEntry.getValue().getLastAccessedTime();
          BAbsTime expiration = lastAccessed.add(getTimeToLive());
          // An entry expires once the current time passes its last read time plus timeToLive; for
          // example, read at 10:00 with a 60 minute timeToLive, it is removed by the first check
          // after 11:00.
          if (BAbsTime.now().isAfter(expiration))
          {
            setCurrentRecordCount(getCurrentRecordCount() - mapEntry.getValue().getRecordCount());
            it.remove();
          }
        }
      }
      catch (Exception e)
      {
        // The stack trace is attached only when FINE logging is on; the finally block still
        // reschedules.
        log.log(Level.INFO, "Error occurred while looking for stale history archive cache entries",
          (log.isLoggable(Level.FINE) ? e : null));
      }
      finally
      {
        // If the removal of stale entries hasn't emptied the map then reschedule the stale entry check
        if (getCurrentRecordCount() > 0)
        {
          if (removeStaleEntriesSchedule != null)
          {
            // This method is public and is also started from changed(), so any pending check is
            // cancelled first to keep one scheduled check at a time.
            removeStaleEntriesSchedule.cancel(false);
            removeStaleEntriesSchedule = null;
          }
          long delay = Math.round(getTimeToLive().getMillis() / 10d);
          log.finest(() -> String.format("Scheduling history archive cache stale entry check in %d ms", delay));
          removeStaleEntriesSchedule = executor.schedule(this::removeStaleEntries, delay, TimeUnit.MILLISECONDS);
        }
        else
        {
          // Clearing the handle means a timeToLive change does not start a check on an empty
          // cache; addEntry schedules again when records arrive.
          removeStaleEntriesSchedule = null;
        }
      }
    }
  }
  
  // The insertion order of this map is the LRU order: getEntry moves read entries to the back and
  // eviction takes the front.
  private final Map<HistoryArchiveCacheKey, HistoryArchiveCacheEntry> cache = new LinkedHashMap<>();
  private ScheduledExecutorService executor;
  // Handle to the next pending stale check, or null when none is pending; it is read and replaced
  // under syncObject, except in stopped().
  private ScheduledFuture<?> removeStaleEntriesSchedule;
  private static final Logger log = Logger.getLogger("cloudLink.channel.history");
  private final Object syncObject = new Object();
  
  // Key for the LinkedHashMap made from the history id and the time range
  private static class HistoryArchiveCacheKey
  {
    private final BHistoryId id;
    private final BAbsTime start;
    private final BAbsTime end;
    
    public HistoryArchiveCacheKey(BHistoryId id, BAbsTime start, BAbsTime end)
    {
      this.id = id;
      this.start = start;
      this.end = end;
    }
    
    @Override
    public boolean equals(Object other)
    {
      if (other == this)
      {
        return true;
      }
      else if (other == null || other.getClass() != getClass())
      {
        return false;
      }
      else
      {
        HistoryArchiveCacheKey otherKey = (HistoryArchiveCacheKey) other;
        
        // Fields are compared with their own equals, and hashCode uses the same three fields, as
        // hash-based lookup needs.
        return id.equals(otherKey.id)
          && start.equals(otherKey.start)
          && end.equals(otherKey.end);
      }
    }
    
    @Override
    public int hashCode()
    {
      return Objects.hash(id, start, end);
    }
  }
}
