package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.util.MergedListsView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * An entry of the history archive cache: the records of one history and time range as queried
 * from the cloud, in the query's order, with the record limit of that query. An entry holding
 * fewer records than its limit holds every record of the range.
 */
public class HistoryArchiveCacheEntry
{
  public HistoryArchiveCacheEntry(BHistoryId id, BAbsTime start, BAbsTime end, boolean descending, int recordLimit,
                                  MergedListsView<BHistoryRecord> records, BAbsTime createdTime, BAbsTime lastAccessedTime)
  {
    this.id = id;
    this.start = start;
    this.end = end;
    this.descending = descending;
    this.recordLimit = recordLimit;
    this.records = records;
    this.createdTime = createdTime;
    this.lastAccessedTime = lastAccessedTime;
  }

  /**
   * Makes an entry answering a query of the entry's history and range in the given order and with
   * the given limit, as a new view over the entry's records. Records of a complete entry are
   * reversed when the order differs (its boundary records swap); records past the limit are cut,
   * and the first record cut becomes the post record of the cursor context. The context's result
   * count is the number of records kept.
   */
  public static HistoryArchiveCacheEntry makeModifiedEntry(HistoryArchiveCacheEntry entry, boolean descending, int limit)
  {
    // Reversing is only asked of a complete entry: the same records, read from the other end.
    boolean reverse = descending != entry.descending;
    List<BHistoryRecord> list = entry.records;
    if (reverse)
    {
      list = new ArrayList<>(entry.records);
      Collections.reverse(list);
    }
    BHistoryRecord firstCut = null;
    if (limit > 0 && list.size() > limit)
    {
      firstCut = list.get(limit);
      list = list.subList(0, limit);
    }

    Context cx = entry.records.getCursor().getContext();
    if (cx == null)
    {
      cx = Context.NULL;
    }
    BFacets facets = cx.getFacets();
    if (reverse || firstCut != null)
    {
      try
      {
        BHistoryRecord preRecord = HistoryCursor.extractPreRecord(facets);
        BHistoryRecord postRecord = HistoryCursor.extractPostRecord(facets);
        if (reverse)
        {
          BHistoryRecord swap = preRecord;
          preRecord = postRecord;
          postRecord = swap;
        }
        if (firstCut != null)
        {
          postRecord = firstCut;
        }
        BFacets others = BFacets.makeRemove(BFacets.makeRemove(facets, HistoryCursor.PRE_RECORD), HistoryCursor.POST_RECORD);
        facets = BFacets.make(others, HistoryCursor.makeBoundaryRecordFacets(preRecord, postRecord));
      }
      catch (IOException ex)
      {
        // The boundary records stay as they were when they cannot be read.
        log.log(Level.FINE, "Unable to read boundary records of history archive cache entry", ex);
      }
    }
    Context newCx = GetHistoriesResult.makeHistoryQueryResultCountContext(new BasicContext(cx.getUser(), facets), list.size());

    return new HistoryArchiveCacheEntry(entry.id, entry.start, entry.end, descending, entry.recordLimit,
      new MergedListsView<>(list, newCx), entry.createdTime, entry.lastAccessedTime);
  }

  /**
   * @return a new cursor over the records, with the entry's cursor context
   */
  public Cursor<BHistoryRecord> getCursor()
  {
    return records.getCursor();
  }

  public List<BHistoryRecord> getRecords()
  {
    return records;
  }

  public int getRecordCount()
  {
    return records.size();
  }

  public int getRecordLimit()
  {
    return recordLimit;
  }

  public boolean getDescending()
  {
    return descending;
  }

  public BAbsTime getLastAccessedTime()
  {
    return lastAccessedTime;
  }

  public void setLastAccessedTime(BAbsTime lastAccessedTime)
  {
    this.lastAccessedTime = lastAccessedTime;
  }

  private final BHistoryId id;
  private final BAbsTime start;
  private final BAbsTime end;
  private final boolean descending;
  private final int recordLimit;
  private final MergedListsView<BHistoryRecord> records;
  private final BAbsTime createdTime;
  private volatile BAbsTime lastAccessedTime;

  private static final Logger log = Logger.getLogger("cloudLink.channel.history");
}
