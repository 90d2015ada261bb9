// Stand-in for the host framework (javax.baja.alarm): a connection to the alarm database.
package javax.baja.alarm;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

public class AlarmDbConnection
  implements AutoCloseable
{
  AlarmDbConnection(AlarmDatabase db) { this.db = db; }

  /** A copy of the record with this uuid, or null. */
  public BAlarmRecord getRecord(BUuid uuid) { return db.get(uuid); }

  /** Stores the record in place of the one with the same uuid. */
  public void update(BAlarmRecord record) { db.put(record); }

  /** The records last updated from start to end (both included), oldest update first. */
  public Cursor<BAlarmRecord> timeQuery(BAbsTime start, BAbsTime end)
  {
    List<BAlarmRecord> list = db.select(r ->
      !r.getLastUpdate().isBefore(start) && !r.getLastUpdate().isAfter(end));
    list.sort(Comparator.comparingLong(r -> r.getLastUpdate().getMillis()));
    Iterator<BAlarmRecord> it = list.iterator();
    return new Cursor<BAlarmRecord>()
    {
      public boolean next()
      {
        cur = it.hasNext() ? it.next() : null;
        return cur != null;
      }

      public BAlarmRecord get() { return cur; }

      private BAlarmRecord cur;
    };
  }

  @Override
  public void close() throws IOException {}

  private final AlarmDatabase db;
}
