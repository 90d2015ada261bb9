// Stand-in for the host framework (javax.baja.sys): the root of every object in a station.
package javax.baja.sys;

public abstract class BObject
  implements BIObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObject.class);

  @SuppressWarnings("unchecked")
  public <T> T as(Class<T> cls)
  {
    return cls.isInstance(this) ? (T)this : null;
  }

  public boolean isValue() { return this instanceof BValue; }
  public boolean isSimple() { return this instanceof BSimple; }
  public boolean isComplex() { return this instanceof BComplex; }
  public boolean isComponent() { return this instanceof BComponent; }
  public BValue asValue() { return (BValue)this; }
  public BSimple asSimple() { return (BSimple)this; }
  public BComplex asComplex() { return (BComplex)this; }
  public BComponent asComponent() { return (BComponent)this; }

  public boolean equivalent(Object o) { return equals(o); }

  public BIcon getIcon() { return BIcon.std("object.png"); }

  public String toString(Context cx) { return toString(); }

  public javax.baja.agent.AgentList getAgents() { return getAgents(null); }

  public javax.baja.agent.AgentList getAgents(Context cx) { return Sys.getRegistry().getAgents(getType().getTypeInfo()); }

  public String toDebugString() { return getType() + " " + toString(null); }
}
