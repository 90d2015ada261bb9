package com.tridium.cloudLink.history;

import com.tridium.cloudLink.msg.HistoryItem;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;

/**
 * Iterates the records of several histories, one history after the other, as items to send with
 * the cloud id of their history. Each history's cursor is closed once it is read to the end, or by
 * close().
 */
public class HistoryItemIterator
  implements Iterator<HistoryItemWrapper>
{
  /**
   * @param systemId the id of this system in the cloud
   * @param historyMap the records to send of each history
   * @param cloudIdMap the cloud id of each history
   */
  public HistoryItemIterator(String systemId,
                             Map<BHistoryId, BITable<BHistoryRecord>> historyMap,
                             Map<BHistoryId, String> cloudIdMap)
  {
    this.systemId = systemId;
    this.histories = historyMap.entrySet().iterator();
    this.cloudIdMap = cloudIdMap;
  }

  @Override
  public boolean hasNext()
  {
    while (!ready)
    {
      if (cursor != null && cursor.next())
      {
        ready = true;
      }
      else
      {
        close();
        if (!histories.hasNext())
        {
          return false;
        }
        Map.Entry<BHistoryId, BITable<BHistoryRecord>> entry = histories.next();
        historyId = entry.getKey();
        cursor = entry.getValue().cursor();
      }
    }
    return true;
  }

  @Override
  public HistoryItemWrapper next()
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    ready = false;
    HistoryItem item = new HistoryItem(systemId, historyId, cursor.get());
    return new HistoryItemWrapper(item, cloudIdMap.get(historyId));
  }

  /**
   * Closes the cursor of the history being read: at its end, or for an iteration that stops before.
   */
  public void close()
  {
    if (cursor != null)
    {
      cursor.close();
      cursor = null;
    }
  }

  private final String systemId;
  private final Iterator<Map.Entry<BHistoryId, BITable<BHistoryRecord>>> histories;
  private final Map<BHistoryId, String> cloudIdMap;
  private BHistoryId historyId;
  private TableCursor<BHistoryRecord> cursor;
  private boolean ready;
}
