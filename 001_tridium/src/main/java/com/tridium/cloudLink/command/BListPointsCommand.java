/*
 * Returns the station's control points that carry a cloudId tag and that the caller is allowed to
 * read.
 */
package com.tridium.cloudLink.command;

import java.util.List;
import java.util.stream.Collectors;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BQueryResult;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BListPointsCommand extends BCommand {
  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BListPointsCommand.class);

  protected List<BControlPoint> listPoints(String messageId, Context cx) {
    // The neql query searches from the station root for components tagged as points that also
    // carry the cloudId tag.
    final BOrd ord = BOrd.make("station:|slot:/|neql:n:point and nc:cloudId");
    final BQueryResult result = (BQueryResult) ord.get(Sys.getStation(), cx);
    // A point whose slot is flagged operator in its parent needs operatorRead, and any other point
    // needs adminRead. Results that are not control points map to null and are dropped.
    return result.cursor().stream()
      .map(e -> e.as(BControlPoint.class))
      .filter(p -> p != null && p.getPermissions(cx).has(Flags.isOperator(p.getParent(), p.getPropertyInParent()) ? BPermissions.operatorRead : BPermissions.adminRead))
      .collect(Collectors.toList());
  }
}
