// Stand-in for the host framework (javax.baja.naming).
package javax.baja.naming;

public class SyntaxException
  extends RuntimeException
{
  public SyntaxException(String msg) { super(msg); }
  public SyntaxException(String msg, Throwable cause) { super(msg, cause); }
}
