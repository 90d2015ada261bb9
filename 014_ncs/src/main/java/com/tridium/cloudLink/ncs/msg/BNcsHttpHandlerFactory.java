package com.tridium.cloudLink.ncs.msg;

import com.tridium.cloudLink.forge.msg.BForgeHttpHandlerFactory;
import com.tridium.cloudLink.msg.IGetModelIngestionStatusHandler;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The NCS platform's HTTP handlers: those of Forge (its history and model channel configs are, or
 * extend, the Forge ones), plus the backup start and end handlers, which the NCS backup uploader
 * asks for by their own class, and the model ingestion status handler.
 */
@NiagaraType
public class BNcsHttpHandlerFactory extends BForgeHttpHandlerFactory {

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNcsHttpHandlerFactory.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public String getPlatformType() {
        // The same platform string that the NCS channel config factory and upload manager return.
        return "NCS";
    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();

        // Backup channel (NcsBackupUploader)
        messageHandlerTypes.put(NcsHttpStartBackupHandler.class, NcsHttpStartBackupHandler.class);
        messageHandlerTypes.put(NcsHttpEndBackupHandler.class, NcsHttpEndBackupHandler.class);
        // Model channel (BNcsModelChannelConfig's ingestion status transport)
        messageHandlerTypes.put(IGetModelIngestionStatusHandler.class, NcsHttpGetModelIngestionStatusHandler.class);
    }
}
