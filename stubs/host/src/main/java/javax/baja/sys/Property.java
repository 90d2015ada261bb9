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

  /** The type of the property's value. */
  public Type getType() { return def == null ? BValue.TYPE : def.getType(); }

  BValue def;
}
