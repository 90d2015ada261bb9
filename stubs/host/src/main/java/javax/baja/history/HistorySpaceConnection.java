// Stand-in for the host framework (javax.baja.history): a connection to the histories of a
// database; looks histories up by id.
package javax.baja.history;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.Context;

public class HistorySpaceConnection
  implements AutoCloseable
{
  protected HistorySpaceConnection(BHistoryDatabase db, Context cx)
  {
    this.db = db;
    this.cx = cx;
  }

  public BHistoryDatabase getDatabase() { return db; }
  public Context getContext() { return cx; }

  public boolean exists(BHistoryId id) { return db.getHistory(id) != null; }

  /** The history with the id, or null if there is none. */
  public BIHistory getHistory(BHistoryId id) { return db.getHistory(id); }

  @Override
  public void close() {}

  protected final BHistoryDatabase db;
  protected final Context cx;
}
