// Stand-in for the host framework (javax.baja.sys): a named member of a complex (property,
// action or topic). Frozen slots come from static fields; the name is the field's name.
package javax.baja.sys;

public abstract class Slot
{
  Slot(int flags, BFacets facets)
  {
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  public String getName() { return name; }
  public String getDefaultName() { return name; }
  public int getDefaultFlags() { return flags; }
  public BFacets getFacets() { return facets; }
  public Type getDeclaringType() { return declaringType; }
  public boolean isFrozen() { return !dynamic; }
  public boolean isDynamic() { return dynamic; }
  public boolean isProperty() { return this instanceof Property; }
  public boolean isAction() { return this instanceof Action; }
  public boolean isTopic() { return this instanceof Topic; }
  public Property asProperty() { return (Property)this; }
  public Action asAction() { return (Action)this; }
  public Topic asTopic() { return (Topic)this; }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (!(o instanceof Slot)) return false;
    Slot s = (Slot)o;
    // A frozen slot re-declared by a subtype (an override) stands for the same slot.
    if (dynamic || s.dynamic || name == null || !name.equals(s.name) || getClass() != s.getClass()) return false;
    if (declaringType == null || s.declaringType == null) return false;
    return declaringType.is(s.declaringType) || s.declaringType.is(declaringType);
  }

  @Override
  public int hashCode() { return name == null ? 0 : name.hashCode(); }

  @Override
  public String toString() { return name; }

  String name;
  int flags;
  BFacets facets;
  Type declaringType;
  boolean dynamic;
}
