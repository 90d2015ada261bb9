// Stand-in for the host framework (javax.baja.sys): anything with a host type.
package javax.baja.sys;

public interface BIObject
{
  Type getType();

  @SuppressWarnings("unchecked")
  default <T> T as(Class<T> cls)
  {
    return cls.isInstance(this) ? (T)this : null;
  }
}
