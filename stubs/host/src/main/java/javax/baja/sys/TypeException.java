// Stand-in for the host framework (javax.baja.sys).
package javax.baja.sys;

public class TypeException
  extends RuntimeException
{
  public TypeException(String msg) { super(msg); }
  public TypeException(String msg, Throwable cause) { super(msg, cause); }
}
