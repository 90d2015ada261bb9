// Stand-in for the host framework (javax.baja.tagdictionary): a tag of a dictionary (a definition,
// or an entry of a rule's tag list). Its id is the dictionary's namespace and its slot name; the
// tag it gives an entity carries its default value unless a subclass computes one.
package javax.baja.tagdictionary;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;

public abstract class BTagInfo
  extends BComponent
{
  public BTagInfo() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagInfo.class);

  /** "namespace:name": the namespace of the dictionary this tag is in, and the slot name. */
  public Id getTagId()
  {
    String name = getName() == null ? "" : SlotPath.unescape(getName());
    for (BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BTagDictionary) return Id.newId(((BTagDictionary)p).getNamespace(), name);
    }
    return Id.newId(name);
  }

  public BIDataValue getDefaultValue() { return BMarker.MARKER; }

  /** The tag this gives the entity, or null for none. */
  public Tag getTag(Entity entity) { return new Tag(getTagId(), getDefaultValue()); }
}
