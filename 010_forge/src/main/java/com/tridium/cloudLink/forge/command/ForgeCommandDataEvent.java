package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.command.CommandEvent;
import com.tridium.json.JSONObject;

/**
 * A command event that also carries the command's response data, sent back to Forge as the
 * event body.
 */
public class ForgeCommandDataEvent extends CommandEvent
{
  public ForgeCommandDataEvent(String correlationId, int code, JSONObject data)
  {
    super(correlationId, code);
    this.data = data;
  }

  public JSONObject getData()
  {
    return data;
  }

  private final JSONObject data;
}
