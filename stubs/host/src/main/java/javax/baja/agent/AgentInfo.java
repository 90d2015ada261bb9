// Stand-in for the host framework (javax.baja.agent): an agent type registered on a type.
package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;

public final class AgentInfo
{
  public AgentInfo(TypeInfo type) { this.type = type; }

  public TypeInfo getAgentType() { return type; }
  public String getAgentId() { return type.getTypeSpec().toString(); }
  public BObject getInstance() { return type.getInstance(); }

  @Override
  public String toString() { return getAgentId(); }

  private final TypeInfo type;
}
