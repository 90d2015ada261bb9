// Stand-in for the host framework (com.tridium.sys.tag): a stored relation.
package com.tridium.sys.tag;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;

public class BRelation
  extends BStruct
{
  public static final Property relationId = newProperty(0, "", null);
  public static final Property endpointOrd = newProperty(0, BOrd.NULL, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelation.class);

  public BRelation() {}

  public BRelation(Id id, BComponent endpoint)
  {
    setString(relationId, id.getQName(), null);
    set(endpointOrd, endpoint.getHandleOrd() != null ? endpoint.getHandleOrd() : endpoint.getNavOrd(), null);
    this.endpoint = endpoint;
  }

  Relation toRelation(BComponent source)
  {
    BComponent end = endpoint;
    if (end == null)
    {
      try
      {
        BObject o = ((BOrd)get(endpointOrd)).get();
        end = o instanceof BComponent ? (BComponent)o : null;
      }
      catch (RuntimeException e)
      {
        return null;
      }
    }
    if (end == null) return null;
    Id id = Id.newId(getString(relationId));
    BComponent endpointComponent = end;
    return new Relation()
    {
      @Override public Id getId() { return id; }
      @Override public Entity getSource() { return source; }
      @Override public Entity getEndpoint() { return endpointComponent; }
    };
  }

  private transient BComponent endpoint;
}
