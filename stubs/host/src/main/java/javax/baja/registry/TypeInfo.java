// Stand-in for the host framework (javax.baja.registry): what the registry knows of a type.
package javax.baja.registry;

import javax.baja.agent.AgentList;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public final class TypeInfo
{
  TypeInfo(Type type) { this.type = type; }

  public Type getType() { return type; }
  public String getModuleName() { return type.getModuleName(); }
  public ModuleInfo getModule() { return type.getModule(); }
  public String getTypeName() { return type.getTypeName(); }
  public String getTypeClassName() { return type.getTypeClass().getName(); }
  public BTypeSpec getTypeSpec() { return type.getTypeSpec(); }
  public boolean isAbstract() { return type.isAbstract(); }
  public boolean isInterface() { return type.isInterface(); }
  public BObject getInstance() { return type.getInstance(); }
  public boolean is(TypeInfo t) { return t != null && type.is(t.type); }
  public boolean is(Type t) { return type.is(t); }
  public TypeInfo getSuperType() { return type.getSuperType() == null ? null : type.getSuperType().getTypeInfo(); }
  public AgentList getAgents() { return Registry.INSTANCE.getAgents(this); }

  @Override
  public String toString() { return type.toString(); }

  private final Type type;
}
