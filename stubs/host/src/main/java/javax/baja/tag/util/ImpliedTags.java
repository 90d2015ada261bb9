// Stand-in for the host framework (javax.baja.tag.util): the tags the station's tag dictionaries
// imply on a component.
package javax.baja.tag.util;

import java.util.Collection;

import javax.baja.sys.BComponent;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionaryService;

public class ImpliedTags
{
  public ImpliedTags(TagDictionaryService service, BComponent component)
  {
    this.service = service;
    this.component = component;
  }

  public Collection<Tag> getAll() { return service.getImpliedTags(component); }

  private final TagDictionaryService service;
  private final BComponent component;
}
