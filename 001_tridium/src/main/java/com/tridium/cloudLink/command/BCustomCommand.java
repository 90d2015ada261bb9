/*
 * Runs a pluggable custom action. execute checks the caller's admin-invoke permission on this
 * command. It then forwards the message id, parameters and context to the BCustomCommandAction
 * held in the customCommand property. Finally it writes an audit entry and returns the action's
 * result map unchanged.
 */
package com.tridium.cloudLink.command;

import com.tridium.sys.Nre;

import java.util.Map;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

@NiagaraType
@NiagaraProperty(name = "customCommand", type="BCustomCommandAction", defaultValue="new BNullCustomCommandAction()")
public abstract class BCustomCommand extends BCommand {
  /* ----------------------------------------------------------------------
   * Property "customCommand"
   * ---------------------------------------------------------------------- */
  
  /**
   * Slot for the {@code customCommand} property.
   * @see #getCustomCommand
   * @see #setCustomCommand
   */
  public static final Property customCommand = newProperty(0, new BNullCustomCommandAction(), null);
  
  /**
   * Get the {@code customCommand} property.
   * @see #customCommand
   */
  public BCustomCommandAction getCustomCommand() { return (BCustomCommandAction)get(customCommand); }
  
  /**
   * Set the {@code customCommand} property.
   * @see #customCommand
   */
  public void setCustomCommand(BCustomCommandAction v) { set(customCommand, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCustomCommand.class);


  protected Map<String, Object> execute(String messageId, Map<String, Object> parameters, Context cx) throws Exception {
    BUser user = null;
    // The permission check runs only when both a context and a user are present. If either is
    // missing, no check is made and the audit entry names "null user".
    if( (cx != null) && (cx.getUser() != null) ) {
      user = cx.getUser();
      // check returns nothing, so it can stop execution only by throwing, and then the action
      // never runs.
      user.check(this, BPermissions.adminInvoke);
    }

    // If the action throws, the exception propagates out of execute and no audit entry is written.
    final Map<String, Object> result = getCustomCommand().execute(messageId, parameters, cx);

    // Audit
    Auditor auditor = Nre.auditor;
    // Auditing is skipped when no auditor is set. The event records this command's slot path, the
    // operation runCommand and the username.
    if (auditor != null) {
      auditor.audit(new AuditEvent("Invoked", this.getSlotPath().getBody(), "runCommand", null, null, user != null ? user.getUsername() : "null user"));
    }

    return result;
  }

}
