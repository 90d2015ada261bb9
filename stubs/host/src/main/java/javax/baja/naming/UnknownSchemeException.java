// Stand-in for the host framework (javax.baja.naming).
package javax.baja.naming;

public class UnknownSchemeException
  extends RuntimeException
{
  public UnknownSchemeException(String msg) { super(msg); }
  public UnknownSchemeException(String msg, Throwable cause) { super(msg, cause); }
}
