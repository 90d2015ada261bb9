// Stand-in for the host framework (javax.baja.sys).
package javax.baja.sys;

public class InvalidEnumException
  extends RuntimeException
{
  public InvalidEnumException() { super(); }
  public InvalidEnumException(String msg) { super(msg); }
  public InvalidEnumException(String msg, Throwable cause) { super(msg, cause); }
}
