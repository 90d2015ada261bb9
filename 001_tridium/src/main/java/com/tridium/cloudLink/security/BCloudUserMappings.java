package com.tridium.cloudLink.security;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The user mappings of the cloud authentication scheme: its {@link BUserMapping} children map app
 * ids to station users. The scheme consults them only while {@code enabled} is true.
 */
@NiagaraType
@NiagaraProperty(name = "enabled", type = "boolean", defaultValue = "false")
public class BCloudUserMappings extends BComponent
{
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, false, null);

  /**
   * Get the {@code enabled} property.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudUserMappings.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * The name of the station user the app id is mapped to (the first mapping of that app id), or
   * null when no mapping has the app id. Mappings are read whether or not the mappings are
   * enabled.
   */
  public String getUser(String appId)
  {
    if (appId == null)
    {
      return null;
    }

    for (BUserMapping mapping : getChildren(BUserMapping.class))
    {
      if (appId.equals(mapping.getAppId()))
      {
        return mapping.getUserName();
      }
    }
    return null;
  }
}
