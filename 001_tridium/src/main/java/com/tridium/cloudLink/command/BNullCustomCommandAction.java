package com.tridium.cloudLink.command;

import java.util.Collections;
import java.util.Map;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A place holder for a (missing) BCustomCommandAction. It is here to make it obvious that a Custom Command Action is not present.
 */
@NiagaraType
public class BNullCustomCommandAction extends BCustomCommandAction {

    @Override
    public Map<String, Object> execute(String messageId, Map<String, Object> parameters, Context cx) throws Exception {
        // The message id and parameters are ignored. The result is an empty immutable map, never
        // null, so callers need no null check.
        return Collections.emptyMap();
    }


    public Type getType(){
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BNullCustomCommandAction.class);

}
