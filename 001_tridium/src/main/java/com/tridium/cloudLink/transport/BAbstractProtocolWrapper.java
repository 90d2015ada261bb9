package com.tridium.cloudLink.transport;

import java.io.IOException;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractProtocolWrapper
 *
 * Abstract class for all wrappers around the inner transport
 */
@NiagaraType
@NiagaraProperty(
  name = "transport",
  type = "BAbstractTransport",
  defaultValue = "new BNullTransport()",
  flags = 1
)
public abstract class BAbstractProtocolWrapper
  extends BAbstractTransport
{
  /*-begin-*/
  ////////////////////////////////////////////////////////////////
  // Property "transport"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code transport} property.
   * @see #getTransport
   * @see #setTransport
   */
  public static final Property transport = newProperty(1, new BNullTransport(), null);

  /**
   * Get the {@code transport} property.
   * @see #transport
   */
  public BAbstractTransport getTransport() { return (BAbstractTransport)get(transport); }

  /**
   * Set the {@code transport} property.
   * @see #transport
   */
  public void setTransport(BAbstractTransport v) { set(transport, v, null); }

  // region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractProtocolWrapper.class);

  // endregion Type

  /*-end-*/

  @Override
  public String getTransportType()
  {
    // Reports the inner transport's type, so callers see the wrapped transport's type rather than
    // the wrapper's.
    return getTransport().getTransportType();
  }

  @Override
  public void send(MessageWrapper<? extends IMessage> payload)
    throws IOException
  {
    // Sends pass unchanged to the inner transport, which is a BNullTransport until the transport
    // property is set.
    getTransport().send(payload);
  }

  @Override
  public boolean canSend()
  {
    // Readiness to send follows the inner transport alone.
    return getTransport().canSend();
  }
}
