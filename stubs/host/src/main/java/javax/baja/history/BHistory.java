// Stand-in for the host framework (javax.baja.history): a history held in memory by the
// database: its configuration and its records in time order.
package javax.baja.history;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BHistory
  extends BObject
  implements BIHistory
{
  public BHistory(BHistoryConfig config)
  {
    this.config = config;
  }

  public BHistoryId getId() { return config.getId(); }
  public BHistoryConfig getConfig() { return config; }
  public BTypeSpec getRecordType() { return config.getRecordType(); }
  public void close() {}

  /** Adds a copy of the record, keeping the records in time order and at most the capacity. */
  public synchronized void append(BHistoryRecord record)
  {
    BHistoryRecord r = (BHistoryRecord)record.newCopy();
    long t = r.getTimestamp().getMillis();
    int i = records.size();
    while (i > 0 && records.get(i - 1).getTimestamp().getMillis() > t) i--;
    records.add(i, r);
    while (config.getCapacity() > 0 && records.size() > config.getCapacity()) records.remove(0);
  }

  /** The records from start to end, both included; a null bound is open. */
  public synchronized List<BHistoryRecord> getRecords(BAbsTime start, BAbsTime end)
  {
    List<BHistoryRecord> out = new ArrayList<>();
    for (BHistoryRecord r : records)
    {
      long t = r.getTimestamp().getMillis();
      if (start != null && t < start.getMillis()) continue;
      if (end != null && t > end.getMillis()) break;
      out.add(r);
    }
    return out;
  }

  public synchronized BHistoryRecord getFirstRecord() { return records.isEmpty() ? null : records.get(0); }
  public synchronized BHistoryRecord getLastRecord() { return records.isEmpty() ? null : records.get(records.size() - 1); }
  public synchronized int getRecordCount() { return records.size(); }

  @Override
  public String toString() { return getId().encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistory.class);

  private final BHistoryConfig config;
  private final List<BHistoryRecord> records = new ArrayList<>();
}
