// Stand-in for the host framework (javax.baja.history): a component that is the source of a
// history, configured in its "historyConfig" slot.
package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIHistorySource
  extends BInterface
{
  Type TYPE = Sys.loadType(BIHistorySource.class);
}
