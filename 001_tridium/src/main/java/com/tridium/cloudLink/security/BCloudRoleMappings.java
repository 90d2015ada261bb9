package com.tridium.cloudLink.security;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The role mappings of the cloud authentication scheme: its {@link BRoleMapping} children map
 * cloud roles to station roles.
 */
@NiagaraType
public class BCloudRoleMappings extends BComponent
{
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudRoleMappings.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * True when at least one role mapping is configured.
   */
  public boolean hasMappings()
  {
    return getChildren(BRoleMapping.class).length > 0;
  }

  /**
   * The station roles the given cloud roles map to, in mapping order. Cloud roles without a
   * mapping give nothing.
   */
  public Set<String> getStationRoles(Collection<String> cloudRoles)
  {
    Set<String> stationRoles = new LinkedHashSet<>();
    for (BRoleMapping mapping : getChildren(BRoleMapping.class))
    {
      if (cloudRoles.contains(mapping.getCloudRole()) && !mapping.getStationRole().isEmpty())
      {
        stationRoles.add(mapping.getStationRole());
      }
    }
    return stationRoles;
  }
}
