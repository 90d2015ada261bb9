// Stand-in for the host framework (javax.baja.tagdictionary): the condition of a tag rule (or the
// validity of a tag definition): which entities it matches.
package javax.baja.tagdictionary;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;

public abstract class BTagRuleCondition
  extends BComponent
{
  public BTagRuleCondition() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagRuleCondition.class);

  public abstract boolean test(Entity entity);
}
