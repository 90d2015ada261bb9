// Stand-in for the host framework (javax.baja.security).
package javax.baja.security;

public class PermissionException
  extends SecurityException
{
  public PermissionException(String msg) { super(msg); }
}
