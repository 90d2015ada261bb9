// Stand-in for the host framework (javax.baja.history): helpers of the cursors over history
// records: the records just before and just after a query's range travel in the cursor's
// context facets.
package javax.baja.history;

import java.io.IOException;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;

public final class HistoryCursor
{
  private HistoryCursor() {}

  public static final String PRE_RECORD = "preRecord";
  public static final String POST_RECORD = "postRecord";

  /** Facets holding copies of the boundary records; a null record is left out. */
  public static BFacets makeBoundaryRecordFacets(BHistoryRecord preRecord, BHistoryRecord postRecord)
    throws IOException
  {
    BFacets f = BFacets.NULL;
    if (preRecord != null) f = BFacets.make(f, PRE_RECORD, preRecord.newCopy());
    if (postRecord != null) f = BFacets.make(f, POST_RECORD, postRecord.newCopy());
    return f;
  }

  /** The record before the range, or null if the facets hold none. */
  public static BHistoryRecord extractPreRecord(BFacets facets) throws IOException
  {
    return extract(facets, PRE_RECORD);
  }

  /** The record after the range, or null if the facets hold none. */
  public static BHistoryRecord extractPostRecord(BFacets facets) throws IOException
  {
    return extract(facets, POST_RECORD);
  }

  private static BHistoryRecord extract(BFacets facets, String key) throws IOException
  {
    BObject v = facets == null ? null : facets.get(key);
    if (v == null) return null;
    if (!(v instanceof BHistoryRecord)) throw new IOException("Facet " + key + " is not a history record: " + v);
    return (BHistoryRecord)((BHistoryRecord)v).newCopy();
  }
}
