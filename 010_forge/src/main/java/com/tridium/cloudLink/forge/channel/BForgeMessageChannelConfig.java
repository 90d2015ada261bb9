/*
 * Configures a Forge message channel. On start it fills an empty authenticator id with the first
 * authenticator of the channel's connection service. After its descendants start, it reconfigures
 * the transports and caps the AMQP transport's maxMessageSize facet at 2,000,000. It reports
 * "Forge" as its platform type and a fixed display string.
 */
package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.channel.BMessageChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;

import java.util.List;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BForgeMessageChannelConfig defines the configuration for a cloud link message channel.
 *
 */
@NiagaraType
public class BForgeMessageChannelConfig
  extends BMessageChannelConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeMessageChannelConfig.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final String CHANNEL_CONFIG_STRING = "Messaging Channel Config: AMQP/HTTP";

  @Override
  public void started()
  {
    // Only an unset id is filled, so an id that is already chosen is kept. If the channel or
    // connection service is absent, or the service has no authenticators, the id stays empty.
    if (getAuthenticatorId().isEmpty())
    {
      getChannel()
        .flatMap(c -> c.getConnectionService())
        .ifPresent(ccs -> {
          List<BAbstractClientAuthenticator> authenticators =
            ccs.getAuthenticators().getAuthenticators();
          if (!authenticators.isEmpty())
          {
            setAuthenticatorId(authenticators.get(0).getAuthenticatorId());
          }
        });
    }
    // Called after the default id is chosen, so the parent start runs with that id already in
    // place.
    super.started();
  }

  @Override
  public void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();
    // Runs once descendants have started, so the AMQP child looked up by name below is already
    // started.
    doConfigureTransports();
  }

  @Override
  public void doConfigureTransports()
  {
    super.doConfigureTransports();
    BTransportConfig amqpTransportConfig = (BTransportConfig) get("AMQP");
    if (amqpTransportConfig != null)
    {
      // The MAX facet is merged onto the slot's existing facets, so a MIN already set there is
      // kept and MAX becomes 2,000,000.
      BFacets maxMsgSizeFacets = amqpTransportConfig.getSlotFacets(BTransportConfig.maxMessageSize);
      amqpTransportConfig.setFacets(BTransportConfig.maxMessageSize,
                                    BFacets.make(maxMsgSizeFacets, BFacets.make(BFacets.MAX, BInteger.make(2_000_000))));
    }
    else
    {
      // A missing AMQP child is only logged, not treated as an error.
      log.config("Unable to locate AMQP transport to set max message size limit");
    }
  }

  @Override
  public String getPlatformType()
  {
    return "Forge";
  }

  /**
   * Get the string representation for this configuration object.
   * 
   * @return the toString for this configuration object.
   */
  @Override
  public String toString(Context cx)
  {
    return CHANNEL_CONFIG_STRING;
  }
}
