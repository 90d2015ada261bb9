// Stand-in for the host framework (javax.baja.sys).
package javax.baja.sys;

public class ServiceNotFoundException
  extends RuntimeException
{
  public ServiceNotFoundException() { super(); }
  public ServiceNotFoundException(String msg) { super(msg); }
  public ServiceNotFoundException(String msg, Throwable cause) { super(msg, cause); }
}
