// Stand-in for the host framework (javax.baja.tag): a dictionary of tag definitions.
package javax.baja.tag;

import java.util.Collection;

public interface TagDictionary
{
  String getNamespace();

  /** The tags this dictionary implies on an entity. */
  Collection<Tag> getImpliedTags(Entity entity);
}
