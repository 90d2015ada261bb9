// Stand-in for the host framework (javax.baja.sys): anything with a boolean value.
package javax.baja.sys;

public interface BIBoolean
  extends BInterface
{
  Type TYPE = Sys.loadType(BIBoolean.class);

  boolean getBoolean();
}
