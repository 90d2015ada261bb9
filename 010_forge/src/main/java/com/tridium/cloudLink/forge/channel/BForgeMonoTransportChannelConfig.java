/*
 * Base for Forge channels that use a single transport. After descendants start, it caps an AMQP
 * transport's maxMessageSize at 2,000,000, leaving the facets of other transport types such as
 * HTTP untouched. It also checks that the channel's authenticator is a Forge authenticator, and
 * reads the system GUID and type from it. Subclasses pass their own channel label and logger to
 * validateConfiguration so that a wrong authenticator is reported under their name.
 */
package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.channel.BMonoTransportChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.forge.auth.BAbstractForgeAuthenticator;

import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BForgeMonoTransportChannelConfig is the base configuration component for channels
 * which connect to the cloud using a single transport.
 *
 */
@NiagaraType
public abstract class BForgeMonoTransportChannelConfig
  extends BMonoTransportChannelConfig
  implements IForgeChannelConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeMonoTransportChannelConfig.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();
    BTransportConfig transportConfig = getTransportInformation();
    if (transportConfig.getTransportType().equals("AMQP"))
    {
      // Existing facets are kept and only MAX is added or replaced.
      BFacets maxMsgSizeFacets = transportConfig.getSlotFacets(BTransportConfig.maxMessageSize);
      transportConfig
        .setFacets(BTransportConfig.maxMessageSize,
                   BFacets.make(maxMsgSizeFacets, BFacets.make(BFacets.MAX, BInteger.make(2_000_000))));
    }
  }

  @Override
  public String getPlatformType()
  {
    return "Forge";
  }
  /**
   * First runs the parent check, then appends the invalid-auth message and ';' to err after any
   * errors already there. It logs the same message with the prefix and channel label.
   */
  public void validateConfiguration(String prefix, String channel, StringBuilder err, Logger log)
  {
    super.validateConfiguration(prefix, err);
    if (!(getAuthenticator(null) instanceof BAbstractForgeAuthenticator))
    {
      log.info(() -> String.format("%s: %s %s", prefix, channel, INVALID_AUTH_TYPE));
      err.append(INVALID_AUTH_TYPE).append(';');
    }
  }

  @Override
  public String getSystemGuid()
  {
    // Assumes a Forge authenticator, which is the condition validateConfiguration checks and
    // reports.
    BAbstractForgeAuthenticator auth =
      (BAbstractForgeAuthenticator) getAuthenticator(null)
        .as(BAbstractForgeAuthenticator.class);

    return auth.getSystemGuid();
  }

  public String getSystemType()
  {
    BAbstractForgeAuthenticator auth =
      (BAbstractForgeAuthenticator) getAuthenticator(null)
        .as(BAbstractForgeAuthenticator.class);

    return auth.getSystemType();
  }

  private final static String INVALID_AUTH_TYPE = "Invalid authenticator configured";
}
