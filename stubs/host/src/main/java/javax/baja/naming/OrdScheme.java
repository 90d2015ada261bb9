// Stand-in for the host framework (javax.baja.naming): resolves one query of an ord against the
// target of the queries before it.
package javax.baja.naming;

public interface OrdScheme
{
  OrdTarget resolve(OrdTarget base, OrdQuery query);
}
