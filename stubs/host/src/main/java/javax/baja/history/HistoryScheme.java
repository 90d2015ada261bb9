// Stand-in for the host framework (javax.baja.history): the "history:" ord scheme. An empty body
// resolves to the history database of the station's history service; a body that is a history
// id ("/device/name") resolves to that history.
package javax.baja.history;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdScheme;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Sys;

public class HistoryScheme
  implements OrdScheme
{
  public HistoryScheme() {}

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BHistoryService svc = (BHistoryService)Sys.findService(BHistoryService.TYPE)
      .orElseThrow(() -> new UnresolvedException("No history service: " + query));
    BHistoryDatabase db = svc.getDatabase();
    String body = query.getBody().trim();
    if (body.isEmpty() || body.equals("/")) return new OrdTarget(db, base.getContext());
    BHistory h = db.getHistory(BHistoryId.make(body));
    if (h == null) throw new UnresolvedException("No history " + body);
    return new OrdTarget(h, base.getContext());
  }
}
