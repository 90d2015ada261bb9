package com.tridium.clUtils;

import com.tridium.clUtils.job.BModelDiscoveryJob;
import com.tridium.clUtils.job.BProxyCreationJob;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Model discovery service whose actions run model discovery and proxy creation as jobs of the
 * station's job service. Each action returns the ord of the submitted job.
 */
@NiagaraType
public class BStationModelDiscoveryService
  extends BModelDiscoveryService
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationModelDiscoveryService.class);

  @Override
  public BOrd doDiscoverModel(Context cx)
  {
    return new BModelDiscoveryJob(this).submit(cx);
  }

  @Override
  public BOrd doCreateProxies(Context cx)
  {
    return new BProxyCreationJob(this).submit(cx);
  }
}
