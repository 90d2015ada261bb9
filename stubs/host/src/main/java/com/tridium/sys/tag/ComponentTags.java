// Stand-in for the host framework (com.tridium.sys.tag): the tags set directly on a component,
// kept as dynamic METADATA properties named by the escaped tag id.
package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;

public class ComponentTags
  implements Tags
{
  public ComponentTags(BComponent c) { this.c = c; }

  public static String slotName(Id id) { return SlotPath.escape(id.getQName()); }

  @Override
  public Collection<Tag> getAll()
  {
    List<Tag> out = new ArrayList<>();
    for (Property p : c.getDynamicPropertiesArray())
    {
      BValue v = c.get(p);
      if ((c.getFlags(p) & Flags.METADATA) != 0 && v instanceof BIDataValue)
      {
        out.add(new Tag(Id.newId(SlotPath.unescape(p.getName())), (BIDataValue)v));
      }
    }
    return out;
  }

  @Override
  public Optional<BIDataValue> get(Id id)
  {
    return getAll().stream().filter(t -> t.getId().equals(id)).map(Tag::getValue).findFirst();
  }

  @Override
  public boolean contains(Id id) { return get(id).isPresent(); }

  public boolean contains(String qname) { return contains(Id.newId(qname)); }

  @Override
  public void set(Tag tag)
  {
    Property p = c.getProperty(slotName(tag.getId()));
    if (p != null) c.set(p, (BValue)tag.getValue());
    else c.add(slotName(tag.getId()), (BValue)tag.getValue(), Flags.METADATA);
  }

  @Override
  public boolean remove(Id id)
  {
    Property p = c.getProperty(slotName(id));
    if (p == null || (c.getFlags(p) & Flags.METADATA) == 0) return false;
    c.remove(p);
    return true;
  }

  private final BComponent c;
}
