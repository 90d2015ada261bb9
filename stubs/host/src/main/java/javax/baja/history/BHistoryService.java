// Stand-in for the host framework (javax.baja.history): the history service. Its database holds
// the station's histories in memory; its archive providers answer for time ranges the database
// does not hold.
package javax.baja.history;

import javax.baja.history.db.BArchiveHistoryProviders;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryService
  extends BAbstractService
{
  public static final Property archiveHistoryProviders = newProperty(0, new BArchiveHistoryProviders(), null);
  public BArchiveHistoryProviders getArchiveHistoryProviders() { return (BArchiveHistoryProviders)get(archiveHistoryProviders); }
  public void setArchiveHistoryProviders(BArchiveHistoryProviders v) { set(archiveHistoryProviders, v, null); }

  public BHistoryService() {}

  public BHistoryDatabase getDatabase() { return database; }

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryService.class);

  private final BHistoryDatabase database = new BHistoryDatabase(this);
}
