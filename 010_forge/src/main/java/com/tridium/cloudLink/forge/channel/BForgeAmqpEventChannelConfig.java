package com.tridium.cloudLink.forge.channel;

import static com.tridium.cloudLink.CloudLinkConstants.CLOUD_LINK_TRANSPORT_AMQP;
import static com.tridium.cloudLink.forge.ForgeConstants.AUTH_PLATFORM_TYPE_RPK;

import com.tridium.cloudLink.channel.BTransportConfig;

import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BForgeAmqpEventChannelConfig
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "transportInformation",
  type = "BTransportConfig",
  defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_AMQP, AUTH_PLATFORM_TYPE_RPK)",
  flags = 1,
  override = true
)
public class BForgeAmqpEventChannelConfig extends BForgeMonoTransportChannelConfig// MonoTransport config
{
/*-
 class BForgeAmqpEventChannelConfig
 {
   properties
   {
     transportInformation : BTransportConfig = new BTransportConfig(CLOUD_LINK_TRANSPORT_AMQP, AUTH_PLATFORM_TYPE_RPK)
       {
         override(
           flags { readonly }
         )
       }
   }
 }
 */

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "transportInformation"
////////////////////////////////////////////////////////////////
  
 /**
   * Slot for the {@code transportInformation} property.
   * @see com.tridium.cloudLink.channel.BMonoTransportChannelConfig#getTransportInformation
   * @see com.tridium.cloudLink.channel.BMonoTransportChannelConfig#setTransportInformation
   */
 public static final Property transportInformation = newProperty(1, new BTransportConfig(CLOUD_LINK_TRANSPORT_AMQP, AUTH_PLATFORM_TYPE_RPK), null);

@Override
  public Type getType() { return TYPE; }
  /**
   * TYPE is loaded from this class, so getType reports the event config rather than the shared
   * Forge mono-transport parent.
   */
  public static final Type TYPE = Sys.loadType(BForgeAmqpEventChannelConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//Private class variable for storing a fully formed constant display string for this channel config type.
  private static final String CHANNEL_CONFIG_STRING = "Event Channel Config: AMQP";

  /**
   * The transport is fixed by the readonly override to AMQP with RPK authentication, so validation
   * only has to cover that one transport.
   */
  @Override
  public void validateConfiguration(String errPrefix, StringBuilder errBuf)
  {
    // Delegates to the inherited four-argument check, passing the "Event channel" label and the
    // event logger so messages name this channel. Any problems are appended to errBuf by that
    // overload.
    validateConfiguration(errPrefix, "Event channel", errBuf, log);
  }

  /**
   * Return a string representation of this object.
   *
   * @param cx a Context instance.
   * @return a fully formed constant display string for this channel config type.
   */
  @Override
  public String toString(Context cx)
  {
    // The same constant is returned for every context, so the display text is not localized.
    return CHANNEL_CONFIG_STRING;
  }

// Private Class Variables

  private static final Logger log = Logger.getLogger("cloudLink.channel.event");

} // class BForgeAmqpEventChannelConfig
