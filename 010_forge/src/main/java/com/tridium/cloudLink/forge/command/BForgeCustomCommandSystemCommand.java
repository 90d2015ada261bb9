/*
 * Implements the Forge "SystemCommand" version 1 route as a custom command that may only sit under
 * a BForgeCommandContainer. execute takes the JSON payload string from
 * CommandParameters.CommandPayload and turns it recursively into maps and lists. It then runs the
 * inherited custom command with them and reports either the result or the failure as a data event
 * through the parent container.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.command.BCustomCommand;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BForgeCustomCommandSystemCommand
  extends BCustomCommand
  implements BIForgeCommand
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeCustomCommandSystemCommand.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  // Command name and version constants

  public static final String COMMAND = "SystemCommand";
  public static final String VERSION = "1";

  // Public Functions

  @Override
  public void started()
    throws Exception
  {
    super.started();

    // Default command id to custom command name
    setCommandId(getCommandName());
  }

  /**
   * Restricts placement so that execute can view getParent as a BForgeCommandContainer.
   */
  public final boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BForgeCommandContainer;
  }

  @Override
  public String getRoute()
  {
    // Every instance shares the route "SystemCommand.1", so the container tells them apart by
    // getCommandName, which comes from the wrapped custom command.
    return COMMAND + '.' + VERSION;
  }

  @Override
  public String getCommandName()
  {
    return getCustomCommand().getCommandName();
  }

  @Override
  public String getVersion()
  {
    return VERSION;
  }

  @Override
  public CompletableFuture<Boolean> execute(String messageId, JSONObject data, Context cx)
  {
    String payloadString;
    // A missing CommandParameters object and a missing CommandPayload key both end in an empty
    // parameter map.
    if (data.has("CommandParameters"))
    {
      payloadString = data.getJSONObject("CommandParameters").optString("CommandPayload", "");
    }
    else
    {
      payloadString = "";
    }

    // An empty payload means no parameters
    JSONObject payload = payloadString.isEmpty() ? new JSONObject() : new JSONObject(payloadString);

    Map<String, Object> parameters = parseJsonObject(payload);
    JSONObject body = new JSONObject();
    int code;
    try
    {
      // A PermissionException from the custom command answers 403; any other exception answers
      // 400, and neither adds a ReturnValue.
      JSONObject results = new JSONObject(execute(messageId, parameters, cx));

      body.put("ReturnValue", results);
      body.put("ResponseCode", 200);
      body.put("ErrorMessage", "Status: OK");
      code = 200;
    }
    catch (PermissionException pEx)
    {
      log.warning(String.format("Insufficient permissions to execute command: %s %s", pEx.getMessage(), messageId));
      body.put("ResponseCode", 403);
      body.put("ErrorMessage", "Error: Access Not Allowed");
      code = 403;
    }
    catch (Exception ex)
    {
      log.warning(String.format("Failed to execute command: %s, %s", ex.getMessage(), messageId));
      body.put("ResponseCode", 400);
      body.put("ErrorMessage", "Error: Bad Request");
      code = 400;
    }
    BForgeCommandContainer container = (BForgeCommandContainer)getParent().as(BForgeCommandContainer.class);
    // The code is sent both in the body and in the event. The returned future reports the
    // container's send, not the command's outcome.
    return container.sendDataEvent(new ForgeCommandDataEvent(messageId, code, body));
  }

  // Private Functions

  private Map<String, Object> parseJsonObject(JSONObject data)
  {
    // Nested objects become maps and arrays become lists at any depth; all other values are kept
    // as the JSON library returns them.
    Map<String, Object> rv = new HashMap<>();
    for (Iterator it = data.keys(); it.hasNext(); )
    {
      String key = (String)it.next();
      Object value = data.get(key);
      if (value instanceof JSONObject)
      {
        rv.put(key, parseJsonObject((JSONObject)value));
      }
      else if (value instanceof JSONArray)
      {
        rv.put(key, parseJsonArray((JSONArray)value));
      }
      else
      {
        rv.put(key, value);
      }
    }
    return rv;
  }

  private List<Object> parseJsonArray(JSONArray data)
  {
    List<Object> rv = new ArrayList<>(data.length());
    for (int lcv = 0; lcv < data.length(); ++lcv)
    {
      Object value = data.get(lcv);
      if (value instanceof JSONObject)
      {
        rv.add(parseJsonObject((JSONObject)value));
      }
      else if (value instanceof JSONArray)
      {
        rv.add(parseJsonArray((JSONArray)value));
      }
      else
      {
        rv.add(value);
      }
    }
    return rv;
  }
}
