// Stand-in for the host framework (javax.baja.tagdictionary): a rule of a smart tag dictionary:
// the tags of its tag list are implied on every entity its condition matches.
package javax.baja.tagdictionary;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.util.BFolder;

import com.tridium.tagdictionary.condition.BAlways;

public class BTagRule
  extends BComponent
{
  public static final Property condition = newProperty(0, new BAlways(), null);
  public static final Property tagList = newProperty(0, new BFolder(), null);

  public BTagRuleCondition getCondition() { return (BTagRuleCondition)get(condition); }
  public void setCondition(BTagRuleCondition v) { set(condition, v, null); }
  public BFolder getTagList() { return (BFolder)get(tagList); }

  public BTagRule() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagRule.class);

  /** The tags of the tag list when the condition matches the entity. */
  public List<Tag> getImpliedTags(Entity entity)
  {
    List<Tag> out = new ArrayList<>();
    if (!getCondition().test(entity)) return out;
    for (BTagInfo info : getTagList().getChildren(BTagInfo.class))
    {
      Tag t = info.getTag(entity);
      if (t != null) out.add(t);
    }
    return out;
  }
}
