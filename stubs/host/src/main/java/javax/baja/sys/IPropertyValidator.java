// Stand-in for the host framework (javax.baja.sys): validates proposed property values.
package javax.baja.sys;

public interface IPropertyValidator
{
  void validateSet(Validatable validatable, Context cx);
}
