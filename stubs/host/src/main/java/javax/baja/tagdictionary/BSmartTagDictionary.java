// Stand-in for the host framework (javax.baja.tagdictionary): a dictionary with a folder of tag
// definitions and a folder of tag rules; it implies the tags of every rule whose condition
// matches the entity.
package javax.baja.tagdictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.util.BFolder;

public class BSmartTagDictionary
  extends BTagDictionary
{
  public static final Property tagDefinitions = newProperty(0, new BFolder(), null);
  public static final Property tagRules = newProperty(0, new BFolder(), null);

  public BFolder getTagDefinitions() { return (BFolder)get(tagDefinitions); }
  public BFolder getTagRules() { return (BFolder)get(tagRules); }

  public BSmartTagDictionary() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSmartTagDictionary.class);

  @Override
  public Collection<Tag> getImpliedTags(Entity entity)
  {
    List<Tag> out = new ArrayList<>();
    for (BTagRule rule : getTagRules().getChildren(BTagRule.class))
    {
      try
      {
        for (Tag t : rule.getImpliedTags(entity))
        {
          if (out.stream().noneMatch(o -> o.getId().equals(t.getId()))) out.add(t);
        }
      }
      catch (RuntimeException e)
      {
        log.log(Level.FINE, "Tag rule " + rule.getName() + " failed", e);
      }
    }
    return out;
  }

  private static final Logger log = Logger.getLogger("tagdictionary");
}
