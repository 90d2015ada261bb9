/*
 * Answers the cloud's read-inputs system command by listing the cloud writes held for one point.
 * execute unwraps the JSON payload, asks the inherited getCloudWrites for that point, and builds a
 * response keyed by the point id. A null write array yields a 403 response. The response is posted
 * as a data event to the parent Forge command container, whose future is returned. The route
 * "SystemCommand.1" is shared with the other system commands, so COMMAND_NAME is what tells them
 * apart.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.command.BCloudWriteInfo;
import com.tridium.cloudLink.command.BReadPointInputsCommand;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONUtil;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BForgeReadPointInputsSystemCommand
    extends BReadPointInputsCommand
    implements BIForgeCommand
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.cloudLink.forge.command.BForgeReadPointInputsSystemCommand(3179130973)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeReadPointInputsSystemCommand.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public final static String COMMAND = "SystemCommand";
  /**
   * Used as the command name and command id, while COMMAND only forms the shared route.
   */
  public final static String COMMAND_NAME = "CloudPointReadInputsCommand";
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
    // The point id comes from the unwrapped payload, not from the outer command object.
    String pointId = JSONUtil.getString(params, "PointId");

    // A null array means access was refused and gives a 403. An empty array still gives 200 with
    // an empty list under the point id.
    BCloudWriteInfo[] writes = getCloudWrites(messageId, pointId, cx);
    JSONObject response = new JSONObject();
    
    // The cast relies on the parent being a Forge command container, which isParentLegal enforces.
    BForgeCommandContainer ownerContainer = (BForgeCommandContainer)getParent().as(BForgeCommandContainer.class);
    int responseCode;
    
    if(writes != null)
    {
      JSONArray newValues = new JSONArray();
      for(BCloudWriteInfo write : writes)
      {
        JSONObject o = new JSONObject();
        o.put("Source", write.getSource());
        // Priority is sent as its ordinal integer. Objects.toString turns a missing value into the
        // text "null". The expiration is sent in its encoded string form.
        o.put("Priority", write.getPriority().getOrdinal());
        o.put("Value", Objects.toString(write.getValue()));
        o.put("Expiration", write.getExpiration().encodeToString());
        newValues.put(o);
      }
      
      // For example, two writes yield {pointId: [w1, w2], "ResponseCode": 200, "ErrorMessage":
      // "Status: OK"}.
      response.put(pointId, newValues);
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
    
    // The code travels twice: inside the JSON body and as a field of the data event.
    return ownerContainer.sendDataEvent(new ForgeCommandDataEvent(messageId, responseCode, response));
  }
}
