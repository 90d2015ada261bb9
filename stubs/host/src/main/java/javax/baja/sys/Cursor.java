// Stand-in for the host framework (javax.baja.sys): iterates a sequence.
package javax.baja.sys;

public interface Cursor<T>
  extends AutoCloseable
{
  boolean next();
  T get();
  default Context getContext() { return null; }
  @Override
  default void close() {}
}
