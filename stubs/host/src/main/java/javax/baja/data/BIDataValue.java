// Stand-in for the host framework (javax.baja.data): a plain data value (string, number,
// boolean, time, ...).
package javax.baja.data;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDataValue
  extends BInterface
{
  Type TYPE = Sys.loadType(BIDataValue.class);

  String encodeToString() throws java.io.IOException;

  String toString(javax.baja.sys.Context cx);
}
