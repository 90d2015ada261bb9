/*
 * Runs a system command that holds a batch of point writes as JSON text. The text sits in
 * CommandParameters.CommandPayload and is parsed into its own object. Each entry in its
 * PointWrites array may carry Priority, Duration in minutes and Source; if they are absent,
 * priority 0, no duration and the request's CallingIdentity are used. Every outcome is stored
 * under its point id with a write time and a status. The overall code is 200 if at least one write
 * succeeded and 403 otherwise. The body is sent as a data event through the parent
 * BForgeCommandContainer, and execute returns that call's future.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.command.BWritePointCommand;
import com.tridium.json.JSONArray;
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
 * ForgeWriteMultiPointSystemCommand
 *
 */
@NiagaraType
public class BForgeWriteMultiPointSystemCommand
  extends BWritePointCommand
  implements BIForgeCommand
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeWriteMultiPointSystemCommand.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final String COMMAND = "SystemCommand";
  /**
   * getCommandName returns this name, while getRoute uses COMMAND, so the route is
   * "SystemCommand.1", which BForgeWritePointSystemCommand also returns.
   */
  public static final String COMMAND_NAME = "CloudMultiPointWriteCommand";
  public static final String VERSION = "1";

///////////////////////////////////////////////////////////////
// BComponent
///////////////////////////////////////////////////////////////

  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Sets the command id to "CloudMultiPointWriteCommand", not to the route.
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
    // CommandPayload holds JSON as a string, so it is parsed a second time into its own object
    // before the writes are read from it.
    final JSONObject payload =
      new JSONObject(JSONUtil.getString(data.getJSONObject("CommandParameters"), "CommandPayload"));

    final JSONArray points = payload.getJSONArray("PointWrites");
    // CallingIdentity is read from the outer request, not from the payload, and it serves as the
    // default source for every entry.
    final String callingIdentity = JSONUtil.getString(data, "CallingIdentity");
    final JSONObject pointResults = new JSONObject();
    boolean success = false;

    for (int lcv = 0; lcv < points.length(); ++lcv)
    {
      JSONObject point = points.getJSONObject(lcv);
      final String pointId = JSONUtil.getString(point, "PointId");
      final Object value = point.get("Value");
      int priority = 0;
      BRelTime duration = null;
      String source;
      
      if (point.has("Priority")) {
        priority = point.getInt("Priority");
      }

      if (point.has("Duration")) {
        // Duration is a count of whole minutes, so 15 becomes a 15-minute BRelTime. Without it,
        // null is passed.
        duration = BRelTime.makeMinutes(point.getInt("Duration"));
      }

      if (point.has("Source")) {
        source = JSONUtil.getString(point, "Source");
      }
      else {
        // An entry without Source is written under the caller's identity.
        source = callingIdentity;
      }

      boolean result = writePoint(cmdId, pointId, value, priority, duration, source, cx);
      JSONObject pointData = new JSONObject();
      // Every entry gets a write time, including entries whose write failed.
      pointData.put("WriteTime", BAbsTime.now().encodeToString());
      pointData.put("Status", result ? "Success" : "Error: Invalid point write");
      // Results are keyed by point id, so if the same PointId appears twice, only the later
      // entry's result stays in the body.
      pointResults.put(pointId, pointData);
      // Results are OR-ed together, so the sequence false, true, false makes success true and the
      // reply 200. An empty PointWrites array leaves success false, which gives 403.
      success |= result;
    }
    JSONObject body = new JSONObject();
    body.put("PointWriteDetails", pointResults);

    int code;
    if (success)
    {
      body.put("ResponseCode", 200);
      body.put("ErrorMessage", "Status: OK");
      code = 200;
    }
    else
    {
      body.put("ResponseCode", 403);
      body.put("ErrorMessage", "Error: Access Not Allowed");
      code = 403;
    }

    // isParentLegal only admits a BForgeCommandContainer as parent, which is what this cast relies
    // on.
    BForgeCommandContainer container =
      (BForgeCommandContainer)getParent().as(BForgeCommandContainer.class);

    // The reply goes out through the container as a data event rather than through a channel
    // transport.
    return container.sendDataEvent(new ForgeCommandDataEvent(cmdId, code, body));
  }
}
