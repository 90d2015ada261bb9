// Stand-in for the host framework (com.tridium.bacnet.job): the properties discovery read from one
// point, as BDiscoveryPoint children.
package com.tridium.bacnet.job;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDiscoveryPointTable
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscoveryPointTable.class);
}
