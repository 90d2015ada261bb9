// Stand-in for the host framework (javax.baja.naming).
package javax.baja.naming;

public class NullOrdException
  extends RuntimeException
{
  public NullOrdException(String msg) { super(msg); }
  public NullOrdException(String msg, Throwable cause) { super(msg, cause); }
}
