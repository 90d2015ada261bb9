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
 * Maps a cloud application, by its app id (the calling identity of its commands), to the station
 * user its commands run as.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "appId", type = "BString", defaultValue = "BString.DEFAULT"),
  @NiagaraProperty(name = "userName", type = "BString", defaultValue = "BString.DEFAULT")
})
public class BUserMapping extends BComponent
{
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Property "appId"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code appId} property.
   * @see #getAppId
   * @see #setAppId
   */
  public static final Property appId = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code appId} property.
   * @see #appId
   */
  public String getAppId() { return getString(appId); }

  /**
   * Set the {@code appId} property.
   * @see #appId
   */
  public void setAppId(String v) { setString(appId, v, null); }

////////////////////////////////////////////////////////////////
// Property "userName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code userName} property.
   * @see #getUserName
   * @see #setUserName
   */
  public static final Property userName = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code userName} property.
   * @see #userName
   */
  public String getUserName() { return getString(userName); }

  /**
   * Set the {@code userName} property.
   * @see #userName
   */
  public void setUserName(String v) { setString(userName, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserMapping.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
