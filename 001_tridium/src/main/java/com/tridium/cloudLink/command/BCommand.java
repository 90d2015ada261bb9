package com.tridium.cloudLink.command;

import com.tridium.cloudLink.channel.BCommandsChannel;

import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for commands.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "enabled", type = "boolean", defaultValue = "true"),
  @NiagaraProperty(name = "commandId", type = "BString", defaultValue = "BString.DEFAULT", flags = Flags.READONLY)
})
public abstract class BCommand extends BComponent
{
  /* ----------------------------------------------------------------------
   * Property "enabled"
   * ---------------------------------------------------------------------- */
  
  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);
  
  /**
   * Get the {@code enabled} property.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /**
   * Set the {@code enabled} property.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  
  /* ----------------------------------------------------------------------
   * Property "commandId"
   * ---------------------------------------------------------------------- */
  
  /**
   * Slot for the {@code commandId} property.
   * @see #getCommandId
   * @see #setCommandId
   */
  public static final Property commandId = newProperty(Flags.READONLY, BString.DEFAULT, null);
  
  /**
   * Get the {@code commandId} property.
   * @see #commandId
   */
  public String getCommandId() { return getString(commandId); }
  
  /**
   * Set the {@code commandId} property.
   * @see #commandId
   */
  public void setCommandId(String v) { setString(commandId, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCommand.class);

  //////////////
  // Overrides
  //////////////

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // A command may only be placed directly inside a command container.
    return parent instanceof BCommandContainer;
  }

  // Walks up the ancestors to the nearest commands channel. The result is null when there is none,
  // for example before the command is parented.
  protected BCommandsChannel getChannel()
  {
    BComplex parent = getParent();
    while((parent != null) && !(parent instanceof BCommandsChannel))
    {
      parent = parent.getParent();
    }
    return (BCommandsChannel)parent;
  }

  // Both loggers are shared by every command. Attributed actions, with user and message id, go to
  // actionLog at CONFIG level, kept apart from the diagnostics in log.
  protected static final Logger log = Logger.getLogger("cloudLink.channel.command");
  // Subclasses log what was done and by whom here at CONFIG level.
  protected static final Logger actionLog = Logger.getLogger("cloudLink.channel.command.action");
}
