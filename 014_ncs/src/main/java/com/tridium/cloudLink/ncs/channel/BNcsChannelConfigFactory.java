/*
 * Supplies the channel configuration classes for the "NCS" platform type. registerConfigs fills
 * the inherited configTypes map, keyed by channel name, with NCS classes for Alarm, Backup and
 * Model and reuses the Forge classes for every other channel.
 */
package com.tridium.cloudLink.ncs.channel;

import com.tridium.cloudLink.BAbstractChannelConfigFactory;
import com.tridium.cloudLink.forge.channel.BForgeAmqpCommandChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpEventChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpHeartbeatChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpPointChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeMessageChannelConfig;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A registered Niagara type with no slots of its own; all its behaviour is in the two methods
 * below.
 */
@NiagaraType
public class BNcsChannelConfigFactory extends BAbstractChannelConfigFactory {
    
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNcsChannelConfigFactory.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    /* -------------------------------------------------------------------
     * platformType
     * -------------------------------------------------------------------
     */

    public String getPlatformType() {
        // A constant identifier for the platform this factory serves.
        return "NCS";
    }

    /* -------------------------------------------------------------------
     * registerConfigs
     * -------------------------------------------------------------------
     */

    @Override
    protected void registerConfigs() {
        // Each put binds a channel name to its config class; configTypes is a map, so registering
        // the same name twice keeps only the later class.
        configTypes.put("Alarm",        BNcsAlarmChannelConfig.class);
        configTypes.put("Backup",       BNcsBackupChannelConfig.class);
        configTypes.put("Command",      BForgeAmqpCommandChannelConfig.class);
        configTypes.put("Event",        BForgeAmqpEventChannelConfig.class);
        configTypes.put("Heartbeat",    BForgeAmqpHeartbeatChannelConfig.class);
        configTypes.put("History",      BForgeHistoryChannelConfig.class);
        configTypes.put("Messaging",    BForgeMessageChannelConfig.class);
        configTypes.put("Point",        BForgeAmqpPointChannelConfig.class);
        
        // Model uses the NCS subclass, which adds a separate HTTP transport for ingestion-status
        // queries on top of the Forge model channel.
        configTypes.put("Model",        BNcsModelChannelConfig.class);
    }
}
