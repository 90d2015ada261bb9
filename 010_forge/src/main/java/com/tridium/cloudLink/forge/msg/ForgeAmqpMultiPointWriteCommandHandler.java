package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CMD_STATUS_SUCCESS;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CORRELATION_ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.POINT_ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.POINT_WRITES;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.RESPONSE_CODE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.STATUS;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.WRITE_TIME;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpCommandChannelConfig;
import com.tridium.cloudLink.msg.IMultiPointWriteCommandHandler;
import com.tridium.cloudLink.msg.PointWriteResult;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;

/**
 * The reply to a multi-point write: {"PointWrites":[{...},...]}, one entry per point in request
 * order with PointId, Status and WriteTime. An error entry has an empty PointId, the error text as
 * Status and the ResponseCode.
 */
public class ForgeAmqpMultiPointWriteCommandHandler
  extends ForgeAmqpHandler
  implements IForgeMultiPointWriteCommandHandler
{
  public ForgeAmqpMultiPointWriteCommandHandler(BChannelConfig channelConfig)
  {
    // Throws ClassCastException unless the config is a BForgeAmqpCommandChannelConfig.
    this.config = (BForgeAmqpCommandChannelConfig)channelConfig;

    // Headers come first because initializeMessage writes into them.
    makeMessageHeaders(COMMAND, VERSION, config);

    initializeMessage();
  }

  @Override
  public void add(PointWriteResult result)
  {
    jsonSerializer.object();
    jsonSerializer.key(POINT_ID).value(result.getPointId());
    jsonSerializer.key(STATUS).value(result.isSuccess() ? CMD_STATUS_SUCCESS : ForgeAmqpPointWriteCommandHandler.ERR_WRITE_FAILED);
    jsonSerializer.key(WRITE_TIME).value(BAbsTime.now().encodeToString());
    jsonSerializer.endObject();
  }

  @Override
  public void addError(int code, String message)
  {
    // This error entry is not tied to a point, so PointId is the empty string.
    jsonSerializer.object();
    jsonSerializer.key(POINT_ID).value("");
    jsonSerializer.key(STATUS).value(message);
    jsonSerializer.key(RESPONSE_CODE).value(code);
    jsonSerializer.endObject();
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
    // Closes the array and object from initializeMessage before the base class reads the buffer.
    jsonSerializer.endArray();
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
          log.log(Level.WARNING, "Multi Point write command response got error", log.isLoggable(Level.FINE) ? err : null);
          channelFuture.complete(false);
        }
        else
        {
          log.finer("Multi Point write command response message sent successfully");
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
    jsonSerializer.key(POINT_WRITES).array();
  }

  @Override
  protected BAbstractTransport getTransport()
  {
    return config.getTransport(IMultiPointWriteCommandHandler.getOperationId());
  }

  private final BForgeAmqpCommandChannelConfig config;

  public static final String COMMAND = "MultiPointWriteResponse";
  public static final String VERSION = "1";

  private final static Logger log = Logger.getLogger("cloudLink.channel.command");
}
