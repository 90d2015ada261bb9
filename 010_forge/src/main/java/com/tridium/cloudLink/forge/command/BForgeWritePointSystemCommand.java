/*
 * Runs a system command that writes one point. Its details are JSON text in
 * CommandParameters.CommandPayload. The payload gives PointId and Value, and optionally Priority,
 * Duration in minutes and Source; if they are absent, priority 0, no duration and the request's
 * CallingIdentity are used. The reply body stores the point's status under its point id. A success
 * adds a write time and uses code 200, and a failure uses 403 with no write time. The body is sent
 * as a data event through the parent BForgeCommandContainer, whose future execute returns.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.command.BWritePointCommand;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONUtil;

import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ForgeWritePointSystemCommand
 *
 */
@NiagaraType
public class BForgeWritePointSystemCommand
  extends BWritePointCommand
  implements BIForgeCommand
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeWritePointSystemCommand.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final String COMMAND = "SystemCommand";
  /**
   * getCommandName returns this name, while getRoute uses COMMAND, so the route is
   * "SystemCommand.1", which the multi-point system command also returns.
   */
  public static final String COMMAND_NAME = "CloudPointWriteCommand";
  public static final String VERSION = "1";

///////////////////////////////////////////////////////////////
// BComponent
///////////////////////////////////////////////////////////////

  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Sets the command id to "CloudPointWriteCommand", not to the route.
    setCommandId(getCommandName());
  }

  public final boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BForgeCommandContainer;
  }

///////////////////////////////////////////////////////////////
// BIForgeCommand
///////////////////////////////////////////////////////////////

  @Override
  public String getRoute()
  {
    return COMMAND + "." + VERSION;
  }
  
  @Override
  public String getCommandName()
  {
    return COMMAND_NAME;
  }

  @Override
  public String getVersion()
  {
    return VERSION;
  }

  @Override
  public CompletableFuture<Boolean> execute(String cmdId, JSONObject data, Context cx)
  {
    // CommandPayload holds JSON as a string, so it is parsed a second time before the point fields
    // are read.
    final JSONObject payload =
      new JSONObject(JSONUtil.getString(data.getJSONObject("CommandParameters"), "CommandPayload"));

    final String pointId = JSONUtil.getString(payload, "PointId");
    final Object value = payload.get("Value");
    int priority = 0;
    BRelTime duration = null;
    String source;

    if (payload.has("Priority")) {
      priority = payload.getInt("Priority");
    }

    if (payload.has("Duration")) {
      // Duration is a count of whole minutes, so 30 becomes a 30-minute BRelTime. Without it, null
      // is passed.
      duration = BRelTime.makeMinutes(payload.getInt("Duration"));
    }

    if (payload.has("Source")) {
      source = JSONUtil.getString(payload, "Source");
    }
    else {
      // The fallback identity comes from the outer request, while Source, when present, comes from
      // the payload.
      source = JSONUtil.getString(data, "CallingIdentity");
    }

    boolean result =
      writePoint(cmdId, pointId, value, priority, duration, source, cx);
    final JSONObject body = new JSONObject();
    final JSONObject pointData = new JSONObject();

    int code;
    if (result)
    {
      // Only a successful write records a write time.
      pointData.put("WriteTime", BAbsTime.now().encodeToString());
      pointData.put("Status", "Success");
      body.put(pointId, pointData);
      body.put("ResponseCode", 200);
      body.put("ErrorMessage", "Status: OK");
      code = 200;
    }
    else
    {
      // A failed write still puts the point under its id, but with an error status and code 403.
      pointData.put("Status", "Error: Invalid point write");
      body.put(pointId, pointData);
      body.put("ResponseCode", 403);
      body.put("ErrorMessage", "Error: Access Not Allowed");
      code = 403;
    }

    // isParentLegal only admits a BForgeCommandContainer as parent, which is what this cast relies
    // on.
    BForgeCommandContainer container =
      (BForgeCommandContainer)getParent().as(BForgeCommandContainer.class);

    return container.sendDataEvent(new ForgeCommandDataEvent(cmdId, code, body));
  }
}
