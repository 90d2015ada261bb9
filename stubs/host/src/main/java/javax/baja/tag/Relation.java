// Stand-in for the host framework (javax.baja.tag): a relation from one entity to another.
package javax.baja.tag;

public interface Relation
{
  Id getId();
  Entity getSource();
  Entity getEndpoint();
  default boolean isOutbound() { return true; }
  default boolean isInbound() { return !isOutbound(); }
}
