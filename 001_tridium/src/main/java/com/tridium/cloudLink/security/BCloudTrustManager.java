package com.tridium.cloudLink.security;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * The trust mappings of the cloud authentication scheme: its {@link BJwksTrustMapping} children
 * say, per app id, which tokens of that application the station trusts.
 */
@NiagaraType
public class BCloudTrustManager extends BComponent
{
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudTrustManager.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * The trust mapping of an app id (the first one with that app id), or null.
   */
  public BJwksTrustMapping getTrustMapping(String appId)
  {
    if (appId == null)
    {
      return null;
    }

    for (BJwksTrustMapping mapping : getChildren(BJwksTrustMapping.class))
    {
      if (appId.equals(mapping.getAppId()))
      {
        return mapping;
      }
    }
    return null;
  }

  /**
   * The resolver of the keys that verify the tokens of an app id, or null when the app id has no
   * trust mapping with an endpoint.
   */
  public VerificationKeyResolver getKeyResolver(String appId)
  {
    BJwksTrustMapping mapping = getTrustMapping(appId);
    return mapping == null ? null : mapping.getKeyResolver();
  }
}
