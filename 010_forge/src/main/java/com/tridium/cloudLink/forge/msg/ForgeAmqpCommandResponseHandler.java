package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CORRELATION_ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.ERROR_MESSAGE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.RESPONSE_CODE;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpCommandChannelConfig;
import com.tridium.cloudLink.msg.IPointReadCommandHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The generic reply to a Forge command: {"ResponseCode":code,"ErrorMessage":message}. A system
 * command gets it when it is queued (code 0, empty message) and when it is refused (401, 503).
 * The reply carries the id of the command's message as its correlation id, both as the AMQP
 * correlation id and as the CorrelationId header.
 */
public class ForgeAmqpCommandResponseHandler
  extends ForgeAmqpHandler
  implements IForgeCommandResponseHandler
{
  public ForgeAmqpCommandResponseHandler(BChannelConfig channelConfig)
  {
    // Throws ClassCastException unless the config is a BForgeAmqpCommandChannelConfig.
    this.config = (BForgeAmqpCommandChannelConfig)channelConfig;

    makeMessageHeaders(COMMAND, VERSION, config);

    initializeMessage();
  }

  @Override
  public void addError(int code, String message)
  {
    jsonSerializer.key(RESPONSE_CODE).value(code);
    jsonSerializer.key(ERROR_MESSAGE).value(message);
  }

  @Override
  public void setCorrelationId(String correlationId)
  {
    // The base class puts this id on the AMQP message when it builds it.
    this.correlationId = correlationId;
    messageHeaders.put(CORRELATION_ID, correlationId);
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // Closes the object opened in initializeMessage before the base class reads the buffer.
    jsonSerializer.endObject();

    return super.toMessage(isFinal);
  }

  /**
   * A failed send completes channelFuture with false, and a sent reply completes it with true.
   */
  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Boolean> channelFuture, IMessage message)
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();

    future.whenComplete((resp, err) ->
      {
        if (err != null)
        {
          log.log(Level.WARNING, "Command response got error", log.isLoggable(Level.FINE) ? err : null);
          channelFuture.complete(false);
        }
        else
        {
          log.finer("Command response message sent successfully");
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
  }

  @Override
  protected BAbstractTransport getTransport()
  {
    // Every command reply goes over the "commandResponse" operation.
    return config.getTransport(IPointReadCommandHandler.getOperationId());
  }

  private final BForgeAmqpCommandChannelConfig config;

  public static final String COMMAND = "CommandResponse";
  public static final String VERSION = "1";

  private final static Logger log = Logger.getLogger("cloudLink.channel.command");
}
