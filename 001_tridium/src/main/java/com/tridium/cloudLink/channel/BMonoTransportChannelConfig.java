/*
 * Channel configuration that sends every operation through one shared BTransportConfig, held in
 * the read-only transportInformation property. Each operation-keyed override ignores its operation
 * argument. Whatever operation a caller names, it gets the same transport, authenticator, size
 * limit and message queue. Validation is handed straight to that one transport configuration. The
 * class is abstract; concrete configurations such as BNullChannelConfig extend it.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The slot itself is read-only. Its child BTransportConfig is the single source that every lookup
 * below reads at call time.
 */
@NiagaraType
@NiagaraProperty(
  name = "transportInformation",
  type = "BTransportConfig",
  flags = Flags.READONLY,
  defaultValue = "new BTransportConfig()"
)

public abstract class BMonoTransportChannelConfig
  extends BChannelConfig
{
////////////////////////////////////////////////////////////////
// Property "transportInformation"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code transportInformation} property.
   * @see #getTransportInformation
   * @see #setTransportInformation
   */
  public static final Property transportInformation = newProperty(Flags.READONLY, new BTransportConfig(), null);

  /**
   * Get the {@code transportInformation} property.
   * @see #transportInformation
   */
  public BTransportConfig getTransportInformation() { return (BTransportConfig)get(transportInformation); }

  /**
   * Set the {@code transportInformation} property.
   * @see #transportInformation
   */
  public void setTransportInformation(BTransportConfig v) { set(transportInformation, v, null); }
////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMonoTransportChannelConfig.class);



  /**
   * The operation name is not used, so every operation resolves to the transport of the one
   * transport configuration.
   */
  @Override
  public BAbstractTransport getTransport(String operation)
  {
    return getTransportInformation().getTransport();
  }

  @Override
  public BAbstractClientAuthenticator getAuthenticator(String operation)
  {
    return getTransportInformation().getAuthenticator();
  }

  /**
   * Every operation shares one size limit. An unknown operation still gets a real value here,
   * unlike the per-operation config, which returns -1.
   */
  @Override
  public int getMaxMessageSize(String operation)
  {
    return getTransportInformation().getMaxMessageSize();
  }

  /**
   * Messages for all operations go into the same channel queue, so they share its ordering and
   * capacity.
   */
  @Override
  public void enqueueMessage(String operation, MessageWrapper<IMessage> wrapper)
  {
    getTransportInformation().getChannelQueue().enqueueMessage(wrapper);
  }

  /**
   * This is the blocking form of enqueueing, on the same single queue used by enqueueMessage.
   */
  @Override
  public void blockingEnqueueMessage(String operation, MessageWrapper<IMessage> wrapper)
  {
    getTransportInformation().getChannelQueue().blockingEnqueueMessage(wrapper);
  }

  /**
   * Fullness reflects the combined backlog of all operations, because they share one queue.
   */
  @Override
  public boolean isQueueFull(String operation)
  {
    return getTransportInformation().getChannelQueue().isFull();
  }

  @Override
  public boolean isQueueEmpty(String operation)
  {
    return getTransportInformation().getChannelQueue().isEmpty();
  }

  /**
   * Any problems the transport configuration finds are appended to err under the given prefix.
   */
  @Override
  public void validateConfiguration(String prefix, StringBuilder err)
  {
    BTransportConfig transportConfig = getTransportInformation();
    transportConfig.validateConfiguration(prefix, err);
  }
}
