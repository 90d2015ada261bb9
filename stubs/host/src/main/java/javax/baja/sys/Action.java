// Stand-in for the host framework (javax.baja.sys): a slot invoked through the owner's doXxx
// method.
package javax.baja.sys;

public class Action
  extends Slot
{
  Action(int flags, BValue parameterDefault, BFacets facets)
  {
    super(flags, facets);
    this.parameterDefault = parameterDefault;
  }

  public BValue getParameterDefault() { return parameterDefault; }
  public Type getParameterType() { return parameterDefault == null ? null : parameterDefault.getType(); }
  public boolean isAsync() { return (flags & Flags.ASYNC) != 0; }

  BValue parameterDefault;
}
