package com.tridium.cloudLink.security;

import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.json.JSONObject;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Hands the cloud authentication scheme what it needs to know about one cloud command: the calling
 * identity (the app id of the calling application) and the token the command carries. It is an
 * agent on the scheme; each lookup gives a new handler, which the caller initializes with the
 * request before authenticating.
 */
@NiagaraType(agent = @AgentOn(types = "cloudLink:CloudAuthenticationScheme"))
public class BCloudCallbackHandler extends BObject
{
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudCallbackHandler.class);

  //@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BCloudCallbackHandler()
  {
  }

  /**
   * Gives the handler the command request to authenticate and the GUID of the system the command
   * was sent to.
   */
  public void init(CommandRequest request, String systemGuid)
  {
    this.request = request;
    this.systemGuid = systemGuid;
  }

  public boolean isInitialized()
  {
    return request != null;
  }

  public CommandRequest getRequest()
  {
    return request;
  }

  public String getSystemGuid()
  {
    return systemGuid;
  }

  /**
   * The calling identity of the command (the app id of the calling application), or null when the
   * command names none.
   */
  public String getCaller()
  {
    if (request == null)
    {
      return null;
    }

    String caller = request.getCaller();
    return caller == null || caller.trim().isEmpty() ? null : caller.trim();
  }

  /**
   * The token of the command, without a "Bearer " prefix, or null when the command carries none.
   */
  public String getToken()
  {
    Object auth = request == null ? null : request.getAuth();
    // An Auth entry set to JSON null in the platform headers counts as no token.
    if (auth == null || JSONObject.NULL.equals(auth))
    {
      return null;
    }

    String token = auth.toString().trim();
    if (token.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length()))
    {
      token = token.substring(BEARER_PREFIX.length()).trim();
    }
    return token.isEmpty() ? null : token;
  }

  private CommandRequest request;
  private String systemGuid;

  private static final String BEARER_PREFIX = "Bearer ";
}
