/*
 * Invokes a named action on a component that an ord locates, resolving the ord from the station
 * with the caller's context. It returns the action's result, and reports a missing action through
 * the checked ActionNotFoundException.
 */
package com.tridium.cloudLink.command;

import java.util.logging.Level;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BInvokeActionCommand
  extends BCommand
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BInvokeActionCommand.class);

  protected BValue invokeAction(String messageId, BOrd ord, String actionName, BValue argument, Context cx)
    throws ActionNotFoundException
  {
    BObject object = ord.get(Sys.getStation(), cx);
    // The ord must resolve to a component, because any other object fails this cast with
    // ClassCastException.
    BComponent component = (BComponent)object;
    Action action = component.getAction(actionName);
    if (action == null)
    {
      // no action handler
      throw new ActionNotFoundException(String.format("Unable to locate action with name [%s] on [%s]", actionName, ord));
    }

    // A null argument is replaced by the action's default parameter, and that value is both passed
    // to invoke and logged.
    if (argument == null)
    {
      argument = component.getActionParameterDefault(action);
    }

    BValue rv = component.invoke(action, argument, cx);
    // The guard skips building the log text and calling toDebugString unless CONFIG is enabled.
    // When it is enabled, cx must carry a user.
    if (actionLog.isLoggable(Level.CONFIG))
    {
      actionLog.config(String.format("Message id %s: invoking %s action on %s with argument %s by %s", messageId, actionName, ord.encodeToString(), argument != null ? argument.toDebugString() : "<null>", cx.getUser().getUsername()));
    }
    return rv;
  }

  /**
   * This is thrown only when the resolved component has no action with the given name.
   */
  public static class ActionNotFoundException
    extends Exception
  {
    private static final long serialVersionUID = -5832347661719978016L;

    public ActionNotFoundException(String message)
    {
      super(message);
    }
  }
}
