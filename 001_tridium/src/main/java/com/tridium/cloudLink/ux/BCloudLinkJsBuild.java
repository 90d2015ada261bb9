package com.tridium.cloudLink.ux;

import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The cloudLink module's JavaScript build, which the module's JavaScript views name as the build
 * their scripts belong to.
 */
@NiagaraType
@NiagaraSingleton
public final class BCloudLinkJsBuild
  extends BSingleton
{
  private BCloudLinkJsBuild()
  {
  }

  public static final BCloudLinkJsBuild INSTANCE = new BCloudLinkJsBuild();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudLinkJsBuild.class);
}
