/*
 * Abstract configuration component for a client channel. For each operation id it supplies a
 * transport, an authenticator, a maximum message size and an outbound message queue, which
 * channels use to send messages. It may only be placed under a client channel. getChannel walks up
 * the ancestors to find the owning channel, and checkMigration by default returns the config
 * unchanged.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BChannelConfig
  extends BComponent
{
  /*-
  class BChannelConfig
  {
    properties
    {
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.cloudLink.channel.BChannelConfig(3751313125)1.0$ @*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChannelConfig.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BChannelConfig()
  {
    // Empty constructor to allow for complex API.
  }

  /**
   * Return whether this channel config is a legal parent.
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Only client channels, including subclasses, may hold a channel config.
    return parent instanceof BAbstractClientChannel;
  }

  public abstract void validateConfiguration(String operationId, StringBuilder errors);

  protected BChannelConfig checkMigration()
  {
    // By default no migration is needed, so the same instance is returned.
    return this;
  }

  public abstract String getPlatformType();
  public abstract BAbstractTransport getTransport(String operationId);
  public abstract BAbstractClientAuthenticator getAuthenticator(String operationId);
  public abstract int getMaxMessageSize(String operationId);
  public abstract void enqueueMessage(String operationId, MessageWrapper<IMessage> message);
  public abstract void blockingEnqueueMessage(String operationId, MessageWrapper<IMessage> message);
  public abstract boolean isQueueFull(String operationId);
  public abstract boolean isQueueEmpty(String operationId);

  /**
   * Returns the nearest ancestor that is a client channel, or empty when the config is unparented
   * or no such ancestor exists; with the parent rule above, this is normally the direct parent.
   */
  public Optional<BAbstractClientChannel> getChannel()
  {
    BComplex channel = getParent();
    while (channel != null)
    {
      if (channel instanceof BAbstractClientChannel)
      {
        return Optional.of((BAbstractClientChannel)channel);
      }

      channel = channel.getParent();
    }
    return Optional.empty();
  }
}
