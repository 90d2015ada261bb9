// Stand-in for the host framework (javax.baja.tag): the relations of an entity.
package javax.baja.tag;

import java.util.Collection;

public interface Relations
{
  Collection<Relation> getAll();
  Relation add(Id id, Entity endpoint);
  void remove(Id id, Entity endpoint);
}
