/*
 * Writes the status or data event of a cloud command as keys in a JSON object that the caller has
 * already opened and will close. The one method writes, in order, a fresh event id and creation
 * time, the Niagara creator, and a target built from the command's correlation id. It then writes
 * the body, the BodyProperties array and the event type. The only state is the JSONWriter passed
 * in, so the caller's open and close must bracket the call.
 */
package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.BODY;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.BODY_PROPERTIES;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.COMMAND;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.COMMAND_ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CREATED_TIME;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CREATOR_ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CREATOR_ID_NIAGARA;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CREATOR_TYPE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CREATOR_TYPE_NIAGARA;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.EVENT_TYPE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.EVENT_TYPE_COMMAND;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.FORMAT;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.STATUS;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.SYSTEM_COMMAND;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.SYSTEM_TYPE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.TARGET_CONTEXT;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.TARGET_ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.TARGET_TYPE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.TEXT_BODY_TYPE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.TYPE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.VALUE;

import com.tridium.cloudLink.command.CommandEvent;
import com.tridium.cloudLink.forge.channel.BForgeMonoTransportChannelConfig;
import com.tridium.cloudLink.forge.command.ForgeCommandDataEvent;
import com.tridium.json.JSONWriter;

import java.util.UUID;

import javax.baja.sys.BAbsTime;

/**
 * This serializer is for the status and data events of cloud commands.
 */
public class ForgeAmqpCommandEventSerializer
{
  /**
   * Writes keys into an object the caller has already opened. The target is the command request
   * (its correlation id) and the event code goes into the Status body property. A
   * {@link ForgeCommandDataEvent} also carries its response data as a JSON text body; other events
   * have a null body.
   */
  public void serialize(CommandEvent event, BForgeMonoTransportChannelConfig config, JSONWriter jw)
  {
    // Each call draws a new random id, so serializing the same event twice gives two different
    // ids.
    jw.key(ID).value(UUID.randomUUID().toString());
    // The creation time is when the event is serialized, not when the command event arose.
    jw.key(CREATED_TIME).value(BAbsTime.now().encodeToString());
    jw.key(CREATOR_ID).value(CREATOR_ID_NIAGARA);
    jw.key(CREATOR_TYPE).value(CREATOR_TYPE_NIAGARA);
    // The correlation id is written here as the target and again at the CommandId body property,
    // so both carry the same value.
    jw.key(TARGET_ID).value(event.getCorrelationId());
    jw.key(TARGET_TYPE).value(COMMAND);
    jw.key(TARGET_CONTEXT).value(SYSTEM_COMMAND);

    // The key is written before the branch, so each branch must supply exactly one value for it.
    jw.key(BODY);
    if (event instanceof ForgeCommandDataEvent)
    {
      jw.object();
      jw.key(TYPE).value(TEXT_BODY_TYPE);
      // The response data goes in as its toString text, a JSON string rather than a nested object,
      // so a reader must parse the Value again.
      jw.key(VALUE).value(((ForgeCommandDataEvent) event).getData().toString());
      jw.key(FORMAT).value("application/json");
      jw.endObject();
    }
    else
    {
      // Events without data still get the Body key, with JSON null as its value.
      jw.value(null);
    }

    // The array opened here must be closed by the endArray below, or the caller's endObject would
    // not match.
    jw.key(BODY_PROPERTIES).array();
    ForgeAmqpEventSerializer.writeBodyProperty(SYSTEM_TYPE, config.getSystemType(), jw);
    ForgeAmqpEventSerializer.writeBodyProperty(COMMAND_ID, event.getCorrelationId(), jw);
    // The event code is sent as decimal text, so code 0 becomes "0".
    ForgeAmqpEventSerializer.writeBodyProperty(STATUS, String.valueOf(event.getEventCode()), jw);
    jw.endArray();

    jw.key(EVENT_TYPE).value(EVENT_TYPE_COMMAND);
  }
}
