// Stand-in for the host framework (javax.baja.sys).
package javax.baja.sys;

public class TypeNotFoundException
  extends TypeException
{
  public TypeNotFoundException(String spec) { super("Type not found: " + spec); }
}
