/*
 * Clears a cloud write held on a control point at one priority. It returns false and logs a reason
 * for any rejected input, and returns true once the BCloudWriteInfo at that level has been
 * cleared.
 */
package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BClearPointCommand
  extends BCommand
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BClearPointCommand.class);

  protected boolean clearPoint(String messageId, String pointId, int priority, Context cx)
  {
    // verify we have a prio number 1-17
    if ((priority < 1) || (priority > 17))
    {
      // Priorities 1 to 16 map to In slots and 17 maps to fallback, so anything outside 1 to 17
      // stops here.
      log.info("Attempt to clear point with invalid priority, aborting " + messageId);
      return false;
    }

    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);
    // A missing point and a denied write share one log message, and both return false.
    if (point == null || !CloudLinkUtils.isPointWriteAllowed(point, cx))
    {
      log.info("Insufficient permissions to clear point, aborting " + messageId);
      return false;
    }

    // find and read the property
    final String targetName = (priority == 17) ? "Fallback" : "In" + priority;
    // Example: priority 5 looks up the slot cloudWriteIn5, and priority 17 looks up
    // cloudWriteFallback.
    final String name = "cloudWrite" + targetName;
    Property property = point.getProperty(name);
    // No such slot means nothing was written to the point at that level.
    if (property == null)
    {
      log.info("Attempt to clear point at priority level that is not set " + messageId);
      return false;
    }

    BValue value = point.get(property);
    if (!(value instanceof BCloudWriteInfo))
    {
      log.info(() -> String.format("Unexpected object type %s in cloud write property %s",
        value.getType().getDisplayName(null), messageId));
      return false;
    }

    ((BCloudWriteInfo) value).doClearCloudWrite();
    // The clear above runs directly instead of through the hidden action. It removes the matching
    // writeLink slot and the cloudWrite property from the point before this line logs.
    actionLog.config(() -> String.format("Message id %s: point id %s is being cleared at %s by %s", messageId, pointId, targetName, cx.getUser().getUsername()));
    return true;
  }
}
