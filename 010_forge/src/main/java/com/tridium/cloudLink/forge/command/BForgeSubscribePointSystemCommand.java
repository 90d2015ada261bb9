/*
 * Subscribes a single point for a system command and reports whether it worked. execute unwraps
 * the embedded JSON payload, calls the inherited subscribePoint, and builds a per-point status
 * object along with the top-level ResponseCode and ErrorMessage. The response is posted as a data
 * event to the parent Forge command container, and that container's future is returned.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.command.BSubscribePointCommand;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONUtil;

import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BForgeSubscribePointSystemCommand
    extends BSubscribePointCommand
    implements BIForgeCommand
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.cloudLink.forge.command.BForgeSubscribePointSystemCommand(4172141051)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeSubscribePointSystemCommand.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public final static String COMMAND = "SystemCommand";
  /**
   * Serves as the command name and id. The route "SystemCommand.1" is shared with the other system
   * commands.
   */
  public final static String COMMAND_NAME = "SubscribePointCommand";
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
    String pointId = JSONUtil.getString(params, "PointId");
    
    // The boolean outcome alone selects the 200 or 403 branch below.
    Boolean result = subscribePoint(messageId, pointId, cx);
    
    JSONObject response = new JSONObject();
    JSONObject pointResult = new JSONObject();
    int responseCode;
    // Each branch sets two messages: a per-point Status and a general top-level message. A failure
    // therefore reports an invalid point inside the per-point object and access denied at the top.
    if(result)
    {
      responseCode = 200;
      pointResult.put("Status", "Success");
      response.put("ResponseCode", 200);
      response.put("ErrorMessage", "Status: OK");
    }
    else
    {
      responseCode = 403;
      pointResult.put("Status", "Error: Invalid point for subscribe");
      response.put("ResponseCode", 403);
      response.put("ErrorMessage", "Error: Access Not Allowed");
    }

    // Added after the branch, so the point id key is present for both success and failure.
    response.put(pointId, pointResult);
    
    // The cast relies on the parent being a Forge command container, as isParentLegal requires.
    BForgeCommandContainer ownerContainer = (BForgeCommandContainer)getParent().as(BForgeCommandContainer.class);
    return ownerContainer.sendDataEvent(new ForgeCommandDataEvent(messageId, responseCode, response));
  }
}
