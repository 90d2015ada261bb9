package com.tridium.cloudLink.ncs.msg;

import com.tridium.cloudLink.forge.msg.BForgeAmqpHandlerFactory;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The NCS platform sends the Forge AMQP messages: its channel configs over AMQP are the Forge
 * ones, so this factory registers the same handlers and reads messages the same way, for the
 * "NCS" platform.
 */
@NiagaraType
public class BNcsAmqpHandlerFactory extends BForgeAmqpHandlerFactory {

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNcsAmqpHandlerFactory.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public String getPlatformType() {
        // The same platform string that the NCS channel config factory and upload manager return.
        return "NCS";
    }
}
