// Stand-in for the host framework (javax.baja.history): the "history:" ord scheme. An empty body
// resolves to the history database of the station's history service; a body that is a history
// id ("/device/name") resolves to that history, and with a time range after it
// ("?start=2026-12-17T10:00:00Z;end=...", ISO 8601, either left out for an open end) to the
// records of that range as the database's time query gives them.
package javax.baja.history;

import java.io.IOException;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdScheme;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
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
    int q = body.indexOf('?');
    String range = q < 0 ? null : body.substring(q + 1);
    if (q >= 0) body = body.substring(0, q);
    if (body.isEmpty() || body.equals("/")) return new OrdTarget(db, base.getContext());
    BHistory h = db.getHistory(BHistoryId.make(body));
    if (h == null) throw new UnresolvedException("No history " + body);
    if (range == null) return new OrdTarget(h, base.getContext());
    BAbsTime start = null;
    BAbsTime end = null;
    try
    {
      for (String part : range.split(";"))
      {
        if (part.startsWith("start=")) start = BAbsTime.make(part.substring(6));
        else if (part.startsWith("end=")) end = BAbsTime.make(part.substring(4));
        else throw new SyntaxException("Expected start= or end= in " + query);
      }
    }
    catch (IOException e)
    {
      throw new SyntaxException("Invalid time in " + query);
    }
    try (HistoryDatabaseConnection conn = db.getDbConnection(base.getContext()))
    {
      return new OrdTarget((BObject)conn.timeQuery(h, start, end), base.getContext());
    }
  }
}
