// Stand-in for the host framework (javax.baja.agent): the agents of a type, the default first.
package javax.baja.agent;

import java.util.ArrayList;
import java.util.List;

import javax.baja.registry.TypeInfo;

public final class AgentList
{
  public AgentList(List<TypeInfo> types)
  {
    for (TypeInfo t : types) agents.add(new AgentInfo(t));
  }

  private AgentList() {}

  public int size() { return agents.size(); }
  public AgentInfo get(int i) { return agents.get(i); }
  public AgentInfo getDefault() { return agents.isEmpty() ? null : agents.get(0); }
  public AgentInfo[] list() { return agents.toArray(new AgentInfo[0]); }

  public AgentList filter(AgentFilter f)
  {
    AgentList out = new AgentList();
    for (AgentInfo a : agents) if (f.include(a)) out.agents.add(a);
    return out;
  }

  /** Moves the agent with this id to the end of the list. */
  public void toBottom(String agentId)
  {
    for (AgentInfo a : new ArrayList<>(agents))
    {
      if (a.getAgentId().equals(agentId)) { agents.remove(a); agents.add(a); }
    }
  }

  public void toTop(String agentId)
  {
    for (AgentInfo a : new ArrayList<>(agents))
    {
      if (a.getAgentId().equals(agentId)) { agents.remove(a); agents.add(0, a); }
    }
  }

  private final List<AgentInfo> agents = new ArrayList<>();
}
