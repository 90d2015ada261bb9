// Stand-in for the host framework (javax.baja.tagdictionary): a tag dictionary component of the
// tag dictionary service, named by its namespace; it implies tags on entities.
package javax.baja.tagdictionary;

import java.util.Collection;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionary;

public abstract class BTagDictionary
  extends BComponent
  implements TagDictionary
{
  public static final Property namespace = newProperty(0, "", null);

  @Override
  public String getNamespace() { return getString(namespace); }
  public void setNamespace(String v) { setString(namespace, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagDictionary.class);

  @Override
  public abstract Collection<Tag> getImpliedTags(Entity entity);
}
