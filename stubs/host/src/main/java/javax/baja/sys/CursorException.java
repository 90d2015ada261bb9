// Stand-in for the host framework (javax.baja.sys).
package javax.baja.sys;

public class CursorException
  extends RuntimeException
{
  public CursorException() { super(); }
  public CursorException(String msg) { super(msg); }
  public CursorException(String msg, Throwable cause) { super(msg, cause); }
}
