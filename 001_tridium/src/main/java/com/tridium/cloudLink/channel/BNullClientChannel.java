/*
 * Client channel whose read-only channelType slot defaults to "Null" and which advertises itself
 * as a service of its own type. It adds no sending logic, so every other behavior comes from
 * BAbstractClientChannel.
 */
package com.tridium.cloudLink.channel;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
  name = "channelType",
  type = "BString",
  defaultValue = "BString.make(CloudLinkConstants.CLOUD_LINK_CHANNEL_NULL)",
  override = true,
  flags = Flags.READONLY
)
public class BNullClientChannel
  extends BAbstractClientChannel
{

////////////////////////////////////////////////////////////////
// Property "channelType"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code channelType} property.
   */
  public static final Property channelType = newProperty(Flags.READONLY, BString.make("Null"), null);

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullClientChannel.class);

  /**
   * Only this class's TYPE is listed. A service lookup by BNullClientChannel.TYPE finds it, and
   * the base channel type is not offered.
   */
  public Type[] getServiceTypes()
  {
    return new Type[] { BNullClientChannel.TYPE };
  }
}
