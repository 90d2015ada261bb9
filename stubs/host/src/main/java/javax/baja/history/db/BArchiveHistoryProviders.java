// Stand-in for the host framework (javax.baja.history.db): the history service's folder of
// archive history providers.
package javax.baja.history.db;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BArchiveHistoryProviders
  extends BComponent
{
  public BArchiveHistoryProviders() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BArchiveHistoryProviders.class);
}
