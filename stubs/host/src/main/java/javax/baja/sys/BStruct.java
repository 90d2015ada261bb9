// Stand-in for the host framework (javax.baja.sys): a complex value without a lifecycle.
package javax.baja.sys;

public abstract class BStruct
  extends BComplex
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStruct.class);
}
