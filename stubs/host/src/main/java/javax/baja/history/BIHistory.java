// Stand-in for the host framework (javax.baja.history): a history of the database, opened
// through a connection.
package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public interface BIHistory
  extends BInterface
{
  BHistoryId getId();
  BHistoryConfig getConfig();
  BTypeSpec getRecordType();
  void close();

  Type TYPE = Sys.loadType(BIHistory.class);
}
