// Stand-in for the host framework (javax.baja.history.db): a connection to the history
// database: creates histories, appends records, answers time-range and last-record queries.
// For the part of a time range before the first record it holds, it asks the service's archive
// providers.
package javax.baja.history.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.tridium.collection.BListTable;

import javax.baja.collection.BITable;
import javax.baja.history.BHistory;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

public class HistoryDatabaseConnection
  extends HistorySpaceConnection
{
  HistoryDatabaseConnection(BHistoryDatabase db, Context cx)
  {
    super(db, cx);
  }

  /** Creates the history of the config, or returns the one that already has its id. */
  public BIHistory createHistory(BHistoryConfig config)
  {
    if (config.getId().isNull() || config.getId().isShorthand())
      throw new HistoryException("Cannot create a history with id " + config.getId());
    return db.createHistory(config);
  }

  public void deleteHistory(BHistoryId id)
  {
    db.deleteHistory(id);
  }

  public void append(BIHistory history, BHistoryRecord record)
  {
    local(history).append(record);
  }

  /** The newest record of the history, or null if it has none. */
  public BHistoryRecord getLastRecord(BIHistory history)
  {
    return local(history).getLastRecord();
  }

  public int getRecordCount(BIHistory history)
  {
    return local(history).getRecordCount();
  }

  /**
   * The records of the history from start to end, both included, in time order; a null bound is
   * open. Records older than the first one held come from the archive providers.
   */
  public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end)
  {
    BHistory h = local(history);
    List<BHistoryRecord> records = new ArrayList<>();
    BHistoryRecord first = h.getFirstRecord();
    if (start != null && (first == null || start.getMillis() < first.getTimestamp().getMillis()))
    {
      BAbsTime archiveEnd = first == null
        ? (end != null ? end : BAbsTime.now())
        : first.getTimestamp().subtract(BRelTime.make(1L));
      if (end != null && end.isBefore(archiveEnd)) archiveEnd = end;
      if (!archiveEnd.isBefore(start)) records.addAll(queryArchive(h.getConfig(), start, archiveEnd));
    }
    records.addAll(h.getRecords(start, end));
    return new BListTable<>(records, cx);
  }

  private List<BHistoryRecord> queryArchive(BHistoryConfig config, BAbsTime start, BAbsTime end)
  {
    List<BHistoryRecord> out = new ArrayList<>();
    for (BArchiveHistoryProvider p : db.getService().getArchiveHistoryProviders().getChildren(BArchiveHistoryProvider.class))
    {
      try
      {
        if (!p.isOperational() || !p.isLikelyToContainArchivedHistory(config, cx)) continue;
        Optional<Cursor<BHistoryRecord>> c = p.doTimeQuery(config, start, end, false, p.getMaxArchiveResultsPerQuery(), cx);
        if (!c.isPresent()) continue;
        try (Cursor<BHistoryRecord> cursor = c.get())
        {
          while (cursor.next()) out.add(cursor.get());
        }
        if (!out.isEmpty()) break;
      }
      catch (RuntimeException e)
      {
        log.log(Level.FINE, "Archive history provider " + p.getName() + " failed", e);
      }
    }
    return out;
  }

  private BHistory local(BIHistory history)
  {
    BHistory h = history == null ? null : db.getHistory(history.getId());
    if (h == null) throw new HistoryException("No such history: " + (history == null ? "null" : history.getId()));
    return h;
  }

  private static final Logger log = Logger.getLogger("history.db");
}
