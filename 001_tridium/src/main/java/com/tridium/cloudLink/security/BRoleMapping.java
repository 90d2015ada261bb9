package com.tridium.cloudLink.security;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Maps a cloud role (a value of the "cloudroles" claim of a caller's token) to a station role.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "cloudRole", type = "BString", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "stationRole", type = "BString", defaultValue = "BString.DEFAULT")
})
public class BRoleMapping extends BComponent
{
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Property "cloudRole"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code cloudRole} property.
   * @see #getCloudRole
   * @see #setCloudRole
   */
  public static final Property cloudRole = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code cloudRole} property.
   * @see #cloudRole
   */
  public String getCloudRole() { return getString(cloudRole); }

  /**
   * Set the {@code cloudRole} property.
   * @see #cloudRole
   */
  public void setCloudRole(String v) { setString(cloudRole, v, null); }

////////////////////////////////////////////////////////////////
// Property "stationRole"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code stationRole} property.
   * @see #getStationRole
   * @see #setStationRole
   */
  public static final Property stationRole = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code stationRole} property.
   * @see #stationRole
   */
  public String getStationRole() { return getString(stationRole); }

  /**
   * Set the {@code stationRole} property.
   * @see #stationRole
   */
  public void setStationRole(String v) { setString(stationRole, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRoleMapping.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
