// Stand-in for the host framework (com.tridium.sys.tag): all the tags of a component - those set
// on it and those the station's tag dictionaries imply; setting and removing work on the direct
// ones.
package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BComponent;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.Tags;

public class EntityTags
  implements Tags
{
  public EntityTags(BComponent c)
  {
    this.c = c;
    this.direct = new ComponentTags(c);
  }

  @Override
  public Collection<Tag> getAll()
  {
    List<Tag> out = new ArrayList<>(direct.getAll());
    TagDictionaryService s = c.getTagDictionaryService();
    if (s == null) return out;
    for (Tag t : s.getImpliedTags(c))
    {
      if (out.stream().noneMatch(d -> d.getId().equals(t.getId()))) out.add(t);
    }
    return out;
  }

  @Override
  public Optional<BIDataValue> get(Id id)
  {
    Optional<BIDataValue> v = direct.get(id);
    return v.isPresent() ? v : getAll().stream().filter(t -> t.getId().equals(id)).map(Tag::getValue).findFirst();
  }

  @Override
  public boolean contains(Id id) { return get(id).isPresent(); }

  @Override
  public void set(Tag tag) { direct.set(tag); }

  @Override
  public boolean remove(Id id) { return direct.remove(id); }

  private final BComponent c;
  private final ComponentTags direct;
}
