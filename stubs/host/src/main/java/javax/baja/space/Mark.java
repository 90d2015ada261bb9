// Stand-in for the host framework (javax.baja.space): a marked value (as for copy and paste) that
// can be copied under a component.
package javax.baja.space;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class Mark
{
  public Mark(BValue value, String name)
  {
    this.value = value;
    this.name = name;
  }

  public BValue getValue() { return value; }
  public String getName() { return name; }

  /** Adds a copy of the marked value under the target; a taken name is made unique. */
  public void copyTo(BComponent target, Context cx)
  {
    String n = name != null && target.getSlot(name) != null ? name + "?" : name;
    target.add(n, value.newCopy(), 0, null, cx);
  }

  private final BValue value;
  private final String name;
}
