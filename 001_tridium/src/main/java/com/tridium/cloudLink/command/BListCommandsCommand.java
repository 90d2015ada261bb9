/*
 * Lists every BCommand child of the commands container that belongs to the channel found above
 * this command.
 */
package com.tridium.cloudLink.command;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BListCommandsCommand
  extends BCommand
{
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BListCommandsCommand.class);

  protected BCommand[] listCommands(String messageId, Context cx)
  {
    // A commands channel must be among this command's ancestors, because getChannel returns null
    // otherwise.
    return getChannel().getCommands().getChildren(BCommand.class);
  }
}
