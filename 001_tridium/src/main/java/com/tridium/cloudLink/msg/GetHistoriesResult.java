package com.tridium.cloudLink.msg;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

/**
 * Result of history queries.
 *
 */
public interface GetHistoriesResult
{
////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public static class RecordsWithContext
  {
    private final List<BHistoryRecord> records;
    private final Context context;

    /**
     * List of histories together with their configured Context.
     *
     @param records list of BHistoryRecord records to process.
     @param context Context as configured on the history object.
     */
    public RecordsWithContext(List<BHistoryRecord> records, Context context)
    {
      // Copies the records into a new list and wraps it read-only, so later changes to the
      // caller's list do not show here and getRecords() cannot be modified; a null list throws.
      this.records = Collections.unmodifiableList(new LinkedList<>(records));
      this.context = new BasicContext(context);
    }

    /**
     * Get the individual histories to process.
     */
    public List<BHistoryRecord> getRecords()
    {
      return records;
    }

    /**
     * Get the context as configured on the history object.
     */
    public Context getContext()
    {
      return context;
    }
  }

  /**
   * Paging info for multi-page results.
   */
  interface Page
  {
    /**
     * Get number of elements per page.
     */
    int getPageSize();

    /**
     * Get total number of elements.
     */
    int getTotalElements();

    /**
     * Get total number of pages.
     */
    int getPageCount();

    /**
     * Get current page number.
     */
    int getPageNumber();
  }

  /**
   * Paging links in multi-page results.
   */
  interface Links
  {
    /**
     * Get link for retrieving the first page.
     */
    String getFirst();

    /**
     * Get link for retrieving the current page.
     */
    String getSelf();

    /**
     * Get link for retrieving the next page.
     */
    String getNext();

    /**
     * Get link for retrieving the last page.
     */
    String getLast();
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  String HISTORY_QUERY_RESULT_COUNT_FACET_KEY = "historyQueryResultCount";

////////////////////////////////////////////////////////////////
// Result access
////////////////////////////////////////////////////////////////
  Page page();

  Links links();

  Map<String, Map<BHistoryId, RecordsWithContext>> getHistoriesMap();

////////////////////////////////////////////////////////////////
// Context facets for passing query info
////////////////////////////////////////////////////////////////

  /**
   * Create a new context with a single facet for passing in the number of
   * requested history query results to cloud.
   *
   @param cx Original context (may be null).
   @param resultCount Number of requested results.
   */
  public static Context makeHistoryQueryResultCountContext(Context cx, int resultCount)
  {
    BFacets facets = BFacets.make(HISTORY_QUERY_RESULT_COUNT_FACET_KEY, resultCount);
    // With no original context the facets themselves serve as the context; otherwise the facet is
    // layered over cx so its other settings are kept.
    return cx == null ? facets : new BasicContext(cx, facets);
  }

  /**
   * If the context contains a single facet for passing in the number of
   * history query results to process, return that number.
   *
   @param cx Context with possible facet.
   @return the requested number of results or an empty optional if unspecified.
   */
  static OptionalInt extractHistoryQueryResultCount(Context cx)
  {
    // A null context has no facet, so it yields an empty result.
    if (cx != null)
    {
      BObject value = cx.getFacet(HISTORY_QUERY_RESULT_COUNT_FACET_KEY);
      // Only a BInteger value counts. A missing facet or a value of any other type gives empty
      // rather than failing. Reads the key written by makeHistoryQueryResultCountContext.
      if (value instanceof BInteger)
      {
        return OptionalInt.of(((BInteger) value).getInt());
      }
    }
    return OptionalInt.empty();
  }
}
