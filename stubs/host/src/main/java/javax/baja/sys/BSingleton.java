// Stand-in for the host framework (javax.baja.sys): a type with a single instance.
package javax.baja.sys;

public abstract class BSingleton
  extends BSimple
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSingleton.class);

  @Override
  public String encodeToString() { return getType().toString(); }
}
