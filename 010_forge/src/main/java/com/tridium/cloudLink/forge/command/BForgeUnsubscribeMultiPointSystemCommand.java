/*
 * Unsubscribes a list of points in one system command and reports the outcome for each point.
 * execute unwraps the embedded JSON payload and calls the inherited unSubscribePoint for each
 * PointIds entry, in array order. It records each boolean under that point's id and ORs the
 * outcomes into an overall 200 or 403. The response is posted as a data event to the parent Forge
 * command container, and that container's future is returned.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.command.BSubscribePointCommand;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONUtil;

import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BForgeUnsubscribeMultiPointSystemCommand
    extends BSubscribePointCommand
    implements BIForgeCommand
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.cloudLink.forge.command.BForgeUnsubscribeMultiPointSystemCommand(2875986215)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeUnsubscribeMultiPointSystemCommand.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public final static String COMMAND = "SystemCommand";
  /**
   * Serves as the command name and id. The route "SystemCommand.1" is shared with the other system
   * commands.
   */
  public final static String COMMAND_NAME = "UnsubscribePointsCommand";
  public final static String VERSION = "1";
  
  @Override
  public void started()
    throws Exception
  {
    super.started();
    
    setCommandId(getCommandName());
  }
  
  public final boolean isParentLegal(BComponent parent) {return parent instanceof BForgeCommandContainer; }
  
  @Override
  public String getRoute()
  {
    return COMMAND+"."+VERSION;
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
  public CompletableFuture<Boolean> execute(String messageId, 
                                            JSONObject command, 
                                            Context cx)
  {
    // the command parameters arrive as a JSON string embedded in CommandPayload
    JSONObject params = new JSONObject(JSONUtil.getString(command.getJSONObject("CommandParameters"), "CommandPayload"));
    // Each element is an object with a PointId field, in the same shape the multi-point subscribe
    // command expects.
    JSONArray pointIds = params.getJSONArray("PointIds");
    
    JSONObject pointResults = new JSONObject();
    boolean result = false;
    // An empty PointIds array leaves result false, which gives a 403 with an empty results object.
    for(int index = 0; index < pointIds.length(); ++index)
    {
      JSONObject pointIdObj = pointIds.getJSONObject(index);
      String pointId = JSONUtil.getString(pointIdObj, "PointId");
      
      // The unsubscribe method comes from the subscribe-point base class, which is why this
      // command extends it.
      boolean pointResult = unSubscribePoint(messageId, pointId, cx);
      // A repeated point id overwrites its earlier entry, so only the last outcome for it appears.
      pointResults.put(pointId, pointResult);
      result |= pointResult; // succeeds if at least one point was unsubscribed
    }
    
    JSONObject response = new JSONObject();
    response.put("PointUnsubscribeResults", pointResults);
    
    int responseCode;
    // Example: outcomes false, true give result true and a 200 response, although the first point
    // failed. That failure is visible only in PointUnsubscribeResults.
    if(result)
    {
      responseCode = 200;
      response.put("ResponseCode", 200);
      response.put("ErrorMessage", "Status: OK");
    }
    else
    {
      responseCode = 403;
      response.put("ResponseCode", 403);
      response.put("ErrorMessage", "Error: Access Not Allowed");
    }
    // The cast relies on the parent being a Forge command container, which isParentLegal enforces.
    BForgeCommandContainer ownerContainer = (BForgeCommandContainer)getParent().as(BForgeCommandContainer.class);
    
    return ownerContainer.sendDataEvent(new ForgeCommandDataEvent(messageId, responseCode, response));
  }
}
