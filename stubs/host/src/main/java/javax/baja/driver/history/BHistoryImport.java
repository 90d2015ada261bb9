// Stand-in for the host framework (javax.baja.driver.history): a history import under a device's
// histories folder. Executing it makes the local history it imports into (its history id, a
// shorthand id taken on the device's name) when the database does not hold it yet.
package javax.baja.driver.history;

import java.util.logging.Logger;

import javax.baja.driver.BDevice;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public class BHistoryImport
  extends BArchiveDescriptor
{
  public BHistoryImport() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryImport.class);

  @Override
  public void doExecute()
  {
    BDevice device = getDevice();
    BHistoryService svc = (BHistoryService)Sys.findService(BHistoryService.TYPE).orElse(null);
    BHistoryId id = getHistoryId();
    if (id.isShorthand() && device != null) id = id.fromShorthand(device.getName());
    if (svc == null || id.isNull() || id.isShorthand())
    {
      log.warning("History import " + getSlotPath() + " cannot run: history id " + id);
      return;
    }
    try (HistoryDatabaseConnection conn = svc.getDatabase().getDbConnection(null))
    {
      if (conn.exists(id)) return;
      BHistoryConfig cfg = new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec());
      cfg.setSource(BOrdList.make(getNavOrd()));
      cfg.setTimeZone(BTimeZone.getLocal());
      conn.createHistory(cfg);
    }
  }

  private static final Logger log = Logger.getLogger("driver.history");
}
