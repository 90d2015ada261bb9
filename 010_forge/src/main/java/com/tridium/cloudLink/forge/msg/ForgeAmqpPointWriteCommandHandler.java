package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CMD_STATUS_SUCCESS;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CORRELATION_ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.RESPONSE_CODE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.STATUS;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.WRITE_TIME;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpCommandChannelConfig;
import com.tridium.cloudLink.msg.IPointWriteCommandHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;

/**
 * The reply to a point write: one object holding Status and WriteTime, or Status (the error text)
 * and ResponseCode for an error. As with the point read reply, a second add or addError would
 * write the same keys again into that object.
 */
public class ForgeAmqpPointWriteCommandHandler
  extends ForgeAmqpHandler
  implements IForgePointWriteCommandHandler
{
  public ForgeAmqpPointWriteCommandHandler(BChannelConfig channelConfig)
  {
    // Throws ClassCastException unless the config is a BForgeAmqpCommandChannelConfig.
    this.config = (BForgeAmqpCommandChannelConfig)channelConfig;

    makeMessageHeaders(COMMAND, VERSION, config);

    initializeMessage();
  }

  @Override
  public void add(boolean result)
  {
    jsonSerializer.key(STATUS).value(result ? CMD_STATUS_SUCCESS : ERR_WRITE_FAILED);
    jsonSerializer.key(WRITE_TIME).value(BAbsTime.now().encodeToString());
  }

  @Override
  public void addError(int code, String message)
  {
    jsonSerializer.key(STATUS).value(message);
    jsonSerializer.key(RESPONSE_CODE).value(code);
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
          log.log(Level.WARNING, "Point write command response got error", log.isLoggable(Level.FINE) ? err : null);
          channelFuture.complete(false);
        }
        else
        {
          log.finer("Point write command response message sent successfully");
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
    return config.getTransport(IPointWriteCommandHandler.getOperationId());
  }

  private final BForgeAmqpCommandChannelConfig config;

  public static final String COMMAND = "PointWriteResponse";
  public static final String VERSION = "1";

  // The status of a write the point refused, as the point write system command reports it.
  public static final String ERR_WRITE_FAILED = "Error: Invalid point write";

  private final static Logger log = Logger.getLogger("cloudLink.channel.command");
}
