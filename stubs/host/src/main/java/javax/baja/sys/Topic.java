// Stand-in for the host framework (javax.baja.sys): a slot that fires events along links.
package javax.baja.sys;

public class Topic
  extends Slot
{
  Topic(int flags, BFacets facets)
  {
    super(flags, facets);
  }
}
