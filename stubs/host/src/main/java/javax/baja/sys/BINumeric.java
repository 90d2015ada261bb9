// Stand-in for the host framework (javax.baja.sys): anything with a numeric value.
package javax.baja.sys;

public interface BINumeric
  extends BInterface
{
  Type TYPE = Sys.loadType(BINumeric.class);

  double getNumeric();
}
