/*
 * Answers the cloud's point-read system command with one point's status and value. execute unwraps
 * the embedded JSON payload, reads the point with the inherited readPoint, and builds a response
 * keyed by the point id. A null read yields a 403 response. The response is posted as a data event
 * to the parent Forge command container, and that container's future is returned to the caller.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.command.BReadPointCommand;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONUtil;

import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BForgeReadPointSystemCommand
    extends BReadPointCommand
    implements BIForgeCommand
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.cloudLink.forge.command.BForgeReadPointSystemCommand(1901141781)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeReadPointSystemCommand.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public final static String COMMAND = "SystemCommand";
  /**
   * Serves as the command name and id. The route "SystemCommand.1" is shared with the other system
   * commands.
   */
  public final static String COMMAND_NAME = "CloudPointReadCommand";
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

    // readPoint returns null when the point cannot be read in this context, which leads to the 403
    // branch.
    BStatusValue value = readPoint(messageId, pointId, cx);
    JSONObject response = new JSONObject();
    
    // The cast relies on the parent being a Forge command container, as isParentLegal requires.
    BForgeCommandContainer ownerContainer = (BForgeCommandContainer)getParent().as(BForgeCommandContainer.class);
    int responseCode;
    
    if(value != null)
    {
      JSONObject valueObj = new JSONObject();
      // The status text is placed between literal double-quote characters inside the string, so
      // the quotes become part of its value. Value gets no such quotes.
      valueObj.put("Status", '"'+value.getStatus().toString()+'"');
      valueObj.put("Value", value.getValueValue().toString());
      // The point id is the key for the status and value pair, next to the top-level ResponseCode
      // and ErrorMessage.
      response.put(pointId, valueObj);
      response.put("ResponseCode", 200);
      response.put("ErrorMessage", "Status: OK");
      responseCode = 200;
    }
    else
    {
      response.put("ResponseCode", 403);
      response.put("ErrorMessage", "Error: Access Not Allowed");
      responseCode = 403;
    }
    
    // The response code is carried both in the JSON and in the data event itself.
    return ownerContainer.sendDataEvent(new ForgeCommandDataEvent(messageId, responseCode, response));
  }
}
