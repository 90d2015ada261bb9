/*
 * Abstract component that does the work of a custom command. BCustomCommand holds one in its
 * customCommand property and forwards each execute call to it. The component also carries a
 * read-only command name.
 */
package com.tridium.cloudLink.command;

import java.util.Map;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(name = "commandName", type="BString", defaultValue="BString.DEFAULT", flags = Flags.READONLY)
public abstract class BCustomCommandAction extends BComponent {
  /* ----------------------------------------------------------------------
   * Property "commandName"
   * ---------------------------------------------------------------------- */

  /**
   * Slot for the {@code commandName} property.
   *
   * @see #getCommandName
   * @see #setCommandName
   */
  public static final Property commandName = newProperty(Flags.READONLY, BString.DEFAULT, null);

  /**
   * Get the {@code commandName} property.
   *
   * @see #commandName
   */
  public String getCommandName() {
    return getString(commandName);
  }

  /**
   * Set the {@code commandName} property.
   *
   * @see #commandName
   */
  public void setCommandName(String v) {
    setString(commandName, v, null);
  }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * Implementations receive the message id, the parameter map and the caller's context, and return
   * a result map. An exception thrown here propagates out of BCustomCommand.execute before any
   * audit entry is written. The caller checks admin-invoke first, but only when the context has a
   * user.
   */
  public abstract Map<String, Object> execute(String messageId, Map<String, Object> parameters, Context cx) throws Exception;

  public static final Type TYPE = Sys.loadType(BCustomCommandAction.class);

}
