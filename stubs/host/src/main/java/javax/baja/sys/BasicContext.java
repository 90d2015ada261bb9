// Stand-in for the host framework (javax.baja.sys): a context with a user and facets.
package javax.baja.sys;

import javax.baja.user.BUser;

public class BasicContext
  implements Context
{
  public BasicContext() { this(null, null, null); }
  public BasicContext(BUser user) { this(user, null, null); }
  public BasicContext(Context base) { this(base == null ? null : base.getUser(), base, null); }
  public BasicContext(Context base, BFacets facets) { this(base == null ? null : base.getUser(), base, facets); }
  public BasicContext(BUser user, BFacets facets) { this(user, null, facets); }

  private BasicContext(BUser user, Context base, BFacets facets)
  {
    this.user = user;
    BFacets f = base == null ? BFacets.NULL : base.getFacets();
    this.facets = facets == null ? f : BFacets.make(f, facets);
  }

  @Override
  public BUser getUser() { return user; }

  @Override
  public BFacets getFacets() { return facets; }

  private final BUser user;
  private final BFacets facets;
}
