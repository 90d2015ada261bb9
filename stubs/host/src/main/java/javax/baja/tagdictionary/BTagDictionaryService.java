// Stand-in for the host framework (javax.baja.tagdictionary): the station's tag dictionary
// service. Its dictionaries are its children (the "n" dictionary always among them);
// together they imply tags on entities.
package javax.baja.tagdictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagDictionaryService;

import com.tridium.tagdictionary.BNiagaraTagDictionary;

public class BTagDictionaryService
  extends BAbstractService
  implements TagDictionaryService
{
  public static final Property niagara = newProperty(0, new BNiagaraTagDictionary(), null);

  public BNiagaraTagDictionary getNiagara() { return (BNiagaraTagDictionary)get(niagara); }

  public BTagDictionaryService() {}

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagDictionaryService.class);

  /** The dictionary of a namespace. */
  public Optional<TagDictionary> getTagDictionary(String namespace)
  {
    for (BTagDictionary d : getChildren(BTagDictionary.class))
    {
      if (d.getNamespace().equals(namespace)) return Optional.of(d);
    }
    return Optional.empty();
  }

  @Override
  public Collection<Tag> getImpliedTags(Entity entity)
  {
    List<Tag> out = new ArrayList<>();
    for (BTagDictionary d : getChildren(BTagDictionary.class))
    {
      for (Tag t : d.getImpliedTags(entity))
      {
        if (out.stream().noneMatch(o -> o.getId().equals(t.getId()))) out.add(t);
      }
    }
    return out;
  }
}
