package com.tridium.cloudLink.ncs.channel;

import com.tridium.cloudLink.BAbstractChannelConfigFactory;
import com.tridium.cloudLink.forge.channel.BForgeAmqpAlarmChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpCommandChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpEventChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpHeartbeatChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpPointChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeMessageChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Maps channel names to config classes for the "NCS" platform. Only Backup has an NCS-specific
 * config; the other channels reuse the Forge implementations.
 */
@NiagaraType(
)
public class BNcsChannelConfigFactory
  extends BAbstractChannelConfigFactory
{
/*-
 class BNcsChannelConfigFactory
{
-*/
/*+
 ------------BEGIN AUTO GENERATED CODE--------------
+*/
//region Properties and Actions


//endregion Properties and Actions


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  /**
   * This type's {@code Type}  singleton instance.
   */
  public static final Type TYPE = Sys.loadType(BNcsChannelConfigFactory.class);

/*+
 ------------END AUTO GENERATED CODE---------------
+*/
  /**
   * @return Returns the Cloud Link "platform type" handled by this factory.
   */
  @Override
  public String getPlatformType()
  {
    // This must be the same platform string that the NCS channel config and the upload manager
    // return.
    return "NCS";
  }

  /**
   * Register the configs for this factory.
   */
  @Override
  protected void registerConfigs()
  {
    // The keys are channel names and must be spelled exactly as shown, for example "Messaging" and
    // not "Message".
    configTypes.put("Alarm", BForgeAmqpAlarmChannelConfig.class);
    configTypes.put("Backup", BNcsBackupChannelConfig.class);
    configTypes.put("Command", BForgeAmqpCommandChannelConfig.class);
    configTypes.put("Event", BForgeAmqpEventChannelConfig.class);
    configTypes.put("Heartbeat", BForgeAmqpHeartbeatChannelConfig.class);
    configTypes.put("History", BForgeHistoryChannelConfig.class);
    configTypes.put("Messaging",  BForgeMessageChannelConfig.class);
    configTypes.put("Point", BForgeAmqpPointChannelConfig.class);
    configTypes.put("Model", BForgeModelChannelConfig.class);
  }
}
