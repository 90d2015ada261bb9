// Stand-in for the host framework (javax.baja.sys): a struct made of dynamic properties.
package javax.baja.sys;

public class BVector
  extends BStruct
{
  public BVector() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVector.class);
}
