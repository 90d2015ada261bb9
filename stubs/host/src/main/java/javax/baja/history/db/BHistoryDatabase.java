// Stand-in for the host framework (javax.baja.history.db): the history service's database,
// holding the station's histories in memory. "history:" resolves to it.
package javax.baja.history.db;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.history.BHistory;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryDatabase
  extends BObject
{
  public BHistoryDatabase(BHistoryService service)
  {
    this.service = service;
  }

  public BHistoryService getService() { return service; }

  public HistoryDatabaseConnection getDbConnection(Context cx)
  {
    return new HistoryDatabaseConnection(this, cx);
  }

  /** Every history of the database, in the order they were created; each has getConfig(). */
  public synchronized BIHistory[] getHistories()
  {
    return histories.values().toArray(new BIHistory[0]);
  }

  public synchronized BHistory getHistory(BHistoryId id)
  {
    return id == null ? null : histories.get(id.encodeToString());
  }

  /** Creates the history of the config (a copy of it), or returns the one that has its id. */
  synchronized BHistory createHistory(BHistoryConfig config)
  {
    String key = config.getId().encodeToString();
    BHistory h = histories.get(key);
    if (h == null)
    {
      h = new BHistory((BHistoryConfig)config.newCopy());
      histories.put(key, h);
    }
    return h;
  }

  synchronized void deleteHistory(BHistoryId id)
  {
    histories.remove(id.encodeToString());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDatabase.class);

  private final BHistoryService service;
  private final Map<String, BHistory> histories = new LinkedHashMap<>();
}
