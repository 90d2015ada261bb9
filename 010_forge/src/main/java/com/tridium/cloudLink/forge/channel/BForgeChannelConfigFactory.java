package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.BAbstractChannelConfigFactory;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Constructs and returns Forge channel configurations
 */
@NiagaraType
public class BForgeChannelConfigFactory extends BAbstractChannelConfigFactory
{
/*-
class BForgeChannelConfigFactory 
{
}
 */

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BForgeChannelConfigFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  /**
   * Returns the platform type.
   */
  @Override
  public String getPlatformType()
  {
    // This is the same "Forge" value that the Forge channel configs report.
    return "Forge";
  }


  //region Protected Implementation Methods
  // ----------------------------------------------------------------
  // Protected Implementation Methods
  // ----------------------------------------------------------------

  /**
   * Registers channel config types.
   */
  @Override
  protected void registerConfigs()
  {
    // Channel names map to the Forge config classes this factory builds. Alarm, Command, Event,
    // Heartbeat and Point use the fixed AMQP configs, while History, Messaging and Model have
    // their own classes. "Messaging" is the key for BForgeMessageChannelConfig.
    configTypes.put("Alarm", BForgeAmqpAlarmChannelConfig.class);
    configTypes.put("Command", BForgeAmqpCommandChannelConfig.class);
    configTypes.put("Event", BForgeAmqpEventChannelConfig.class);
    configTypes.put("Heartbeat", BForgeAmqpHeartbeatChannelConfig.class);
    configTypes.put("History", BForgeHistoryChannelConfig.class);
    configTypes.put("Messaging", BForgeMessageChannelConfig.class);
    configTypes.put("Point", BForgeAmqpPointChannelConfig.class);
    configTypes.put("Model", BForgeModelChannelConfig.class);
  }

  //endregion Protected Implementation Methods

} // class BForgeChannelConfigFactory
