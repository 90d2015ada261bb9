/*
 * Resolves a point id to a control point and, if the context may read it, returns the
 * BCloudWriteInfo children attached to that point, which is where write commands store their cloud
 * writes. A null result means either no point matched or read permission was refused.
 */
package com.tridium.cloudLink.command;

import com.tridium.cloudLink.CloudLinkUtils;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BReadPointInputsCommand extends BCommand {

  protected BCloudWriteInfo[] getCloudWrites(String messageId, String pointId, Context cx) {
    BControlPoint point = CloudLinkUtils.findPoint(messageId, pointId);
    if (point != null && CloudLinkUtils.isPointReadAllowed(point, cx)) {
      return point.getChildren(BCloudWriteInfo.class);
    }
    return null;
  }

  public static final BCloudWriteInfo[] WRITE_INFOS = new BCloudWriteInfo[0];

  public Type getType() {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BReadPointInputsCommand.class);

}
