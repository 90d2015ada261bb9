package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.REGISTER_COMMANDS;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpCommandChannelConfig;
import com.tridium.cloudLink.msg.IRegisterCommandsHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells Forge which commands the station takes: {"Commands":["PointWriteCommand.1",...]}, one
 * route (ObjectType.ObjectVersion of the command messages) per command.
 */
public class ForgeAmqpRegisterCommandsHandler
  extends ForgeAmqpHandler
  implements IRegisterCommandsHandler
{
  public ForgeAmqpRegisterCommandsHandler(BChannelConfig channelConfig)
  {
    // Throws ClassCastException unless the config is a BForgeAmqpCommandChannelConfig.
    this.config = (BForgeAmqpCommandChannelConfig)channelConfig;

    makeMessageHeaders(REGISTER_COMMANDS, VERSION, config);

    initializeMessage();
  }

  @Override
  public int add(String route)
  {
    jsonSerializer.value(route);

    // MSG_END_SIZE covers the closing "]}".
    return stringWriter.getBuffer().length() + MSG_END_SIZE;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // Closes the array and object opened in initializeMessage before the base class reads the
    // buffer.
    jsonSerializer.endArray();
    jsonSerializer.endObject();

    return super.toMessage(isFinal);
  }

  /**
   * The commands count as registered once the message is sent: a sent message completes
   * channelFuture with true and a failed one with false.
   */
  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Boolean> channelFuture, IMessage message)
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();

    future.whenComplete((resp, err) ->
      {
        if (err != null)
        {
          log.log(Level.WARNING, "Register commands message got error", log.isLoggable(Level.FINE) ? err : null);
          channelFuture.complete(false);
        }
        else
        {
          log.finer("Register commands message sent successfully");
          channelFuture.complete(true);
        }
      }
    );

    return future;
  }

  @Override
  protected void initializeMessage()
  {
    super.initializeMessage();

    jsonSerializer.object();
    jsonSerializer.key(COMMANDS).array();
  }

  @Override
  protected BAbstractTransport getTransport()
  {
    return config.getTransport(IRegisterCommandsHandler.getOperationId());
  }

  private final BForgeAmqpCommandChannelConfig config;

  public static final String COMMANDS = "Commands";
  public static final String VERSION = "1";

  // Number of characters that close the message
  private static final int MSG_END_SIZE = 2;

  private final static Logger log = Logger.getLogger("cloudLink.channel.command");
}
