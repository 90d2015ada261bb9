/*
 * Turns an incoming AMQP message into a command request. The payload is decoded as UTF-8 JSON, and
 * the message id and metadata headers are kept. A message whose ObjectType header is
 * "SystemCommand" must carry CommandId, and its CommandParameters.CloudPlatformHeaders text is
 * parsed into platformHeaders, or an empty object if that entry is absent. Any other message uses
 * its message id as command id and leaves platformHeaders null. That null marks a non-system
 * request: its status response is suppressed, it gets the highest queue priority, and its auth can
 * come only from the token header. execute passes the request data to the resolved command through
 * its BIForgeCommand form.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.cloudLink.queue.BAbstractCommandQueue;
import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BasicContext;

public class ForgeAmqpCommandRequest
  extends CommandRequest
{

  public ForgeAmqpCommandRequest(AmqpMessage message)
  {
    // The payload must be a UTF-8 JSON object, and a parse failure propagates out of the
    // constructor.
    data = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
    messageId = (String)message.getMessage().getMessageId();
    headers = message.getMetadata();

    // Only an exact "SystemCommand" header value takes this path, and any other value, or a
    // missing one, is treated as a plain command.
    if ("SystemCommand".equals(headers.get("ObjectType")))
    {
      // Throwing here means a system request without a command id is never constructed.
      if (!data.has("CommandId"))
      {
        log.info("Invalid System Command body. Attribute 'CommandId' not found for message " + messageId);
        throw new RuntimeException("Invalid command body. Attribute 'CommandId' not found for message " + messageId);
      }

      commandId = JSONUtil.getString(data, "CommandId");
      log.info(() -> String.format("Command request with message id %s has command id %s",
               messageId, commandId));

      if (data.has("CommandParameters") &&
          data.getJSONObject("CommandParameters").has("CloudPlatformHeaders"))
      {
        try
        {
          // CloudPlatformHeaders is itself JSON text and is parsed separately. A bad value rejects
          // the whole message.
          platformHeaders =
            new JSONObject(
              JSONUtil.getString(data.getJSONObject("CommandParameters"), "CloudPlatformHeaders")
              );
        }
        catch(Exception ex)
        {
          // The exception is attached to the log record only when FINE logging is enabled.
          log.log(
            Level.INFO, "Unable to deserialize cloud platform headers in system command " + messageId,
            log.isLoggable(Level.FINE) ? ex : null
            );
          throw new RuntimeException(
            "Invalid command body. Unable to deserialize cloud platform headers for message " + messageId, ex
            );
        }
      }
      else
      {
        // An empty object rather than null keeps a system command unsuppressed and subject to the
        // Priority rules, even without platform headers.
        platformHeaders = new JSONObject();
      }
    }
    else
    {
      // For a plain command the message id doubles as the command id, and platformHeaders stays
      // null.
      commandId = messageId;
    }
  }

  @Override
  public String getCaller()
  {
    if (data.has("CallingIdentity"))
    {
      // Returns null when the request carries no CallingIdentity.
      return JSONUtil.getString(data, "CallingIdentity");
    }

    return null;
  }

  public Object getAuth()
  {
    // The ForgeCommandToken header, when present, takes precedence over any Auth value in the
    // platform headers.
    if (headers.containsKey("ForgeCommandToken"))
    {
      return headers.get("ForgeCommandToken");
    }

    if (platformHeaders != null)
    {
      return platformHeaders.opt("Auth");
    }

    return null;
  }

  @Override
  public String getMessageId()
  {
    return messageId;
  }

  @Override
  public String getCommandId()
  {
    return commandId;
  }

  @Override
  public String getCommandName()
  {
    String commandName = null;

    // A non-empty Command field in the body wins, and otherwise the ObjectType header names the
    // command.
    if (data.has("Command"))
    {
      commandName = data.getString("Command");
    }
    if (commandName == null || commandName.isEmpty())
    {
      commandName = headers.get("ObjectType").toString();
    }

    return commandName;
  }

  @Override
  public Map<String, Object> getMetadata()
  {
    // Callers get a read-only view of the headers.
    return Collections.unmodifiableMap(headers);
  }

  public int getPriority()
  {
    if (platformHeaders == null)
    {
      // Non-system requests, which have no platform headers, jump to the highest priority.
      return BAbstractCommandQueue.getHighestPriority();
    }
    else
    {
      try
      {
        // A missing Priority means lowest. A larger value than lowest is cut down to lowest, and a
        // value below highest is raised to highest, so the result always lies between the two.
        int rv = platformHeaders.optInt("Priority", BAbstractCommandQueue.getLowestPriority());

        if (rv > BAbstractCommandQueue.getLowestPriority())
        {
          return BAbstractCommandQueue.getLowestPriority();
        }

        return Math.max(rv, BAbstractCommandQueue.getHighestPriority());
      }
      catch(Exception ignore) {}
    }

    return BAbstractCommandQueue.getLowestPriority();
  }

  @Override
  public boolean getSuppressStatusResponse()
  {
    // True only for non-system requests, since system requests always end up with a
    // platformHeaders object.
    return platformHeaders == null;
  }

  /**
   * Perform an "execute" operation.
   */
  public void execute()
  {
    // command is inherited and must resolve to a BIForgeCommand, or this call fails.
    BIForgeCommand forgeCommand = (BIForgeCommand)command.as(BIForgeCommand.class);

    // The future returned by the command is not kept. The context is built from the inherited
    // user.
    forgeCommand.execute(commandId, data, new BasicContext(user));
  }

  // private variables
  private final JSONObject data;
  /**
   * Left non-final because only the system-command path assigns it.
   */
  private JSONObject platformHeaders;
  private final String messageId;
  private final Map<String, Object> headers;
  private final String commandId;

  private static final Logger log = Logger.getLogger("cloudLink.channel.command");
}
