// Stand-in for the host framework (javax.baja.sys): proposed property values to validate.
package javax.baja.sys;

public interface Validatable
{
  BValue getProposedValue(Property p);
}
