// Stand-in for the host framework (javax.baja.tag): the station's tag dictionaries, which imply
// tags on entities.
package javax.baja.tag;

import java.util.Collection;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface TagDictionaryService
  extends BInterface
{
  Type TYPE = Sys.loadType(TagDictionaryService.class);

  /** The tags the dictionaries imply on an entity. */
  Collection<Tag> getImpliedTags(Entity entity);
}
