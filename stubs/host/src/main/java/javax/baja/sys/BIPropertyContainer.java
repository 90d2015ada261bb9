// Stand-in for the host framework (javax.baja.sys): something that holds properties.
package javax.baja.sys;

public interface BIPropertyContainer
  extends BInterface
{
  Type TYPE = Sys.loadType(BIPropertyContainer.class);

  Property add(String name, BValue value, int flags, BFacets facets, Context cx);
}
