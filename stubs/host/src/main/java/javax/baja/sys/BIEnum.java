// Stand-in for the host framework (javax.baja.sys): anything with an enum value.
package javax.baja.sys;

public interface BIEnum
  extends BInterface
{
  Type TYPE = Sys.loadType(BIEnum.class);

  BEnum getEnum();
}
