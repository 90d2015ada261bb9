// Stand-in for the host framework (javax.baja.dataRecovery): the service that keeps data for
// recovery after a power loss (in the "dataRecovery" folder of the station home).
package javax.baja.dataRecovery;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDataRecoveryService
  extends BInterface
{
  Type TYPE = Sys.loadType(BIDataRecoveryService.class);
}
