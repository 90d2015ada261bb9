// Stand-in for the host framework (javax.baja.sys): who does something, and with what facets.
package javax.baja.sys;

import javax.baja.user.BUser;

public interface Context
{
  Context NULL = new BasicContext();

  default BUser getUser() { return null; }
  default BFacets getFacets() { return BFacets.NULL; }
  default BObject getFacet(String name) { return getFacets().get(name); }
  default String getLanguage() { return "en"; }
}
