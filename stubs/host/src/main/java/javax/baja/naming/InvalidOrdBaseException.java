// Stand-in for the host framework (javax.baja.naming).
package javax.baja.naming;

public class InvalidOrdBaseException
  extends RuntimeException
{
  public InvalidOrdBaseException(String msg) { super(msg); }
  public InvalidOrdBaseException(String msg, Throwable cause) { super(msg, cause); }
}
