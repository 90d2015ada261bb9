// Stand-in for the host framework (javax.baja.sys): a slot that holds a value.
package javax.baja.sys;

public class Property
  extends Slot
{
  Property(int flags, BValue def, BFacets facets)
  {
    super(flags, facets);
    this.def = def;
  }

  public BValue getDefaultValue() { return def; }

  /** The type of the property's value (a dynamic property's: the type of the value it holds). */
  public Type getType() { return valueType != null ? valueType : def == null ? BValue.TYPE : def.getType(); }

  BValue def;
  Type valueType;
}
