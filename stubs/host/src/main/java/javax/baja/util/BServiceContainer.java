// Stand-in for the host framework (javax.baja.util): the station's "Services" folder.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BServiceContainer
  extends BComponent
{
  public BServiceContainer() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServiceContainer.class);
}
