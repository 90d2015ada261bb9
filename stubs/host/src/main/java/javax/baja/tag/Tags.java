// Stand-in for the host framework (javax.baja.tag): the tags of an entity.
package javax.baja.tag;

import java.util.Collection;
import java.util.Optional;

import javax.baja.data.BIDataValue;

public interface Tags
  extends Iterable<Tag>
{
  Optional<BIDataValue> get(Id id);
  boolean contains(Id id);
  Collection<Tag> getAll();
  void set(Tag tag);
  boolean remove(Id id);

  default void set(Id id, BIDataValue value) { set(new Tag(id, value)); }

  default boolean isEmpty() { return getAll().isEmpty(); }

  @Override
  default java.util.Iterator<Tag> iterator() { return getAll().iterator(); }
}
