// Stand-in for the host framework (javax.baja.sys): a value a property can hold.
package javax.baja.sys;

public abstract class BValue
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BValue.class);

  /** Simples are immutable and return themselves; complexes return a deep copy. */
  public BValue newCopy() { return this; }
  public BValue newCopy(boolean exact) { return newCopy(); }
}
