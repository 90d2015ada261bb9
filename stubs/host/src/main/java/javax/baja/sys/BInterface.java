// Stand-in for the host framework (javax.baja.sys): base of the host's typed interfaces.
package javax.baja.sys;

public interface BInterface
  extends BIObject
{
  Type TYPE = Sys.loadType(BInterface.class);

  @SuppressWarnings("unchecked")
  default <T> T as(Class<T> cls)
  {
    return cls.isInstance(this) ? (T)this : null;
  }

  default BValue asValue() { return (BValue)this; }
}
