// Stand-in for the host framework (javax.baja.naming): what an ord resolved to.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public class OrdTarget
{
  public OrdTarget(BObject object, Context cx)
  {
    this.object = object;
    this.cx = cx;
  }

  public BObject get() { return object; }
  public Context getContext() { return cx; }

  public BComponent getComponent()
  {
    return object instanceof BComponent ? (BComponent)object : null;
  }

  private final BObject object;
  private final Context cx;
}
