// Stand-in for the host framework (javax.baja.alarm): the alarm service's store of alarm
// records, in memory, by uuid; connections read, query by time and update it.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.baja.sys.Context;
import javax.baja.util.BUuid;

public class AlarmDatabase
{
  AlarmDatabase() {}

  public AlarmDbConnection getDbConnection(Context cx) { return new AlarmDbConnection(this); }

  /** Stores a copy of the record, replacing the one with the same uuid. */
  synchronized void put(BAlarmRecord r)
  {
    records.put(key(r.getUuid()), (BAlarmRecord)r.newCopy());
  }

  /** A copy of the record with this uuid, or null. */
  synchronized BAlarmRecord get(BUuid uuid)
  {
    BAlarmRecord r = uuid == null ? null : records.get(key(uuid));
    return r == null ? null : (BAlarmRecord)r.newCopy();
  }

  /** Copies of the records that match, in the order they were first stored. */
  synchronized List<BAlarmRecord> select(Predicate<BAlarmRecord> p)
  {
    List<BAlarmRecord> out = new ArrayList<>();
    for (BAlarmRecord r : records.values()) if (p.test(r)) out.add((BAlarmRecord)r.newCopy());
    return out;
  }

  static boolean same(BUuid a, BUuid b) { return key(a).equals(key(b)); }

  private static String key(BUuid uuid) { return uuid.toString(null); }

  private final Map<String, BAlarmRecord> records = new LinkedHashMap<>();
}
