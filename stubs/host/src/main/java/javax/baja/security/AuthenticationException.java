// Stand-in for the host framework (javax.baja.security): a caller could not be authenticated.
package javax.baja.security;

public class AuthenticationException
  extends RuntimeException
{
  public AuthenticationException() {}
  public AuthenticationException(String msg) { super(msg); }
  public AuthenticationException(String msg, Throwable cause) { super(msg, cause); }
}
