package com.tridium.cloudLink.transport;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range("amqpWs"),
    @Range("amqp"),
  }
)
public final class BAmqpConnectionType extends BFrozenEnum
{
  public static final int AMQP_WS = 0;
  public static final int AMQP    = 1;

  /**
   * Static singleton for {@code AmqpWs} range.
   */
  public static final BAmqpConnectionType amqpWs = new BAmqpConnectionType(AMQP_WS);

  /**
   * Static singleton for {@code Amqp} range.
   */
  public static final BAmqpConnectionType amqp = new BAmqpConnectionType(AMQP);

  /**
   * Static factory method.
   */
  public static BAmqpConnectionType make(int ordinal)
  {
    return (BAmqpConnectionType)amqpWs.getRange().get(ordinal, false);
  }

  /**
   * Static factory method.
   */
  public static BAmqpConnectionType make(String tag)
  {
    return (BAmqpConnectionType)amqpWs.getRange().get(tag);
  }

  /**
   * Private constructor.
   */
  private BAmqpConnectionType(int ordinal)
  {
    super(ordinal);
  }

  /**
   * Default value.
   */
  public static final BAmqpConnectionType DEFAULT = amqpWs;

  /**
   * @return the {@code TYPE} of an {@code amqp}.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAmqpConnectionType.class);

  /**
   * Return a string for display purposes.
   */
  public String getDisplayTag(Context cx)
  {
    int ordinal = getOrdinal();
    switch (ordinal)
    {
      case AMQP_WS: return "AMQP WebSocket";
      case AMQP: return "AMQP";
      default: return "AMQP WebSocket";
    }
  }

}
