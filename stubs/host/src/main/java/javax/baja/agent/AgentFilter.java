// Stand-in for the host framework (javax.baja.agent): selects agents.
package javax.baja.agent;

import javax.baja.sys.Type;

public interface AgentFilter
{
  boolean include(AgentInfo agent);

  static AgentFilter is(Type type)
  {
    return a -> a.getAgentType().is(type);
  }
}
