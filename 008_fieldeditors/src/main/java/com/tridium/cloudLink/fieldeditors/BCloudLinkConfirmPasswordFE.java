/*
 * Confirms a password by rebuilding it from its plain value, read inside a privileged action,
 * before the inherited editor loads it.
 */
package com.tridium.cloudLink.fieldeditors;

import com.tridium.workbench.user.BConfirmPasswordFE;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BCloudLinkConfirmPasswordFE
  extends BConfirmPasswordFE   
{

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BCloudLinkConfirmPasswordFE.class);
  
  /**
   * Reads the password's value with privileged access and loads a new password
   * made from it.
   */
  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    // The value must be a BPassword or the cast fails; doPrivileged makes permission checks during
    // getValue use this class's own permissions.
    value = BPassword.make(AccessController.doPrivileged(
          (PrivilegedAction<String>) ((BPassword) value)::getValue));
    
    // The parent editor receives the rebuilt password, not the original object.
    super.doLoadValue(value, cx);
  }

}
