/*
 * Gives read commands a shared helper that resolves a point id to a control point and returns the
 * point's current status value. The caller gets null both when no point matches and when the
 * context may not read it, so null alone does not say which case occurred.
 */
package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BReadPointCommand extends BCommand {

  protected BStatusValue readPoint(String messageId, String pointId, Context cx) {
    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);
    if (point != null && CloudLinkUtils.isPointReadAllowed(point, cx)) {
      return point.getStatusValue();
    }
    return null;
  }


  public Type getType() {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BReadPointCommand.class);

}
