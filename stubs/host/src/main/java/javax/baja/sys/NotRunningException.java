// Stand-in for the host framework (javax.baja.sys).
package javax.baja.sys;

public class NotRunningException
  extends RuntimeException
{
  public NotRunningException() { super(); }
  public NotRunningException(String msg) { super(msg); }
  public NotRunningException(String msg, Throwable cause) { super(msg, cause); }
}
