// Stand-in for the host framework (com.tridium.sys.tag): a component's relations, kept as
// BRelation children (relation id and the endpoint's handle ord).
package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;

public class ComponentRelations
  implements Relations
{
  public ComponentRelations(BComponent c) { this.c = c; }

  @Override
  public Collection<Relation> getAll()
  {
    List<Relation> out = new ArrayList<>();
    for (BRelation r : c.getChildren(BRelation.class))
    {
      Relation rel = r.toRelation(c);
      if (rel != null) out.add(rel);
    }
    return out;
  }

  @Override
  public Relation add(Id id, Entity endpoint)
  {
    BRelation r = new BRelation(id, (BComponent)endpoint);
    c.add("rel?", r, Flags.METADATA);
    return r.toRelation(c);
  }

  @Override
  public void remove(Id id, Entity endpoint)
  {
    for (BRelation r : c.getChildren(BRelation.class))
    {
      Relation rel = r.toRelation(c);
      if (rel != null && rel.getId().equals(id) && rel.getEndpoint() == endpoint) c.remove(r);
    }
  }

  private final BComponent c;
}
