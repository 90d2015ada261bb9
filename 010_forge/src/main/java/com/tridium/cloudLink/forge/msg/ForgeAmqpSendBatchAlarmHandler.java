package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.ALARMS;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.ALARM_CHANGE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.NEW_ALARM;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.OBJECT_TYPE;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpAlarmChannelConfig;
import com.tridium.cloudLink.msg.ISendBatchAlarmHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecord;

/**
 * Sends alarms in batches: {"Alarms":[{...},...]}. The message type is NewAlarmMessage when every
 * alarm of the message is new, and AlarmChangedMessage otherwise.
 */
public class ForgeAmqpSendBatchAlarmHandler
  extends ForgeAmqpAlarmHandler
  implements ISendBatchAlarmHandler
{
  public ForgeAmqpSendBatchAlarmHandler(BChannelConfig channelConfig)
  {
    // Throws ClassCastException unless the config is a BForgeAmqpAlarmChannelConfig.
    super((BForgeAmqpAlarmChannelConfig)channelConfig);

    makeMessageHeaders(NEW_ALARM, VERSION, config);

    initializeMessage();
  }

  @Override
  public int add(BAlarmRecord alarm)
  {
    serializeAlarm(alarm);
    allNew &= ForgeAmqpSendAlarmHandler.isNewAlarm(alarm);

    return stringWriter.getBuffer().length() + ForgeAmqpSendAlarmHandler.MSG_END_SIZE;
  }

  @Override
  public boolean hasData()
  {
    return _hasData;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // Closes the array and object opened in initializeMessage before the base class reads the
    // buffer. A non-final call then starts the next batch.
    jsonSerializer.endArray();
    jsonSerializer.endObject();
    messageHeaders.put(OBJECT_TYPE, allNew ? NEW_ALARM : ALARM_CHANGE);

    return super.toMessage(isFinal);
  }

  /**
   * A failed send completes channelFuture with false, and a sent batch completes it with true.
   */
  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Boolean> channelFuture, IMessage message)
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();

    future.whenComplete((resp, err) ->
      {
        if (err != null)
        {
          log.log(Level.WARNING, "Batch alarm message got error", log.isLoggable(Level.FINE) ? err : null);
          channelFuture.complete(false);
        }
        else
        {
          log.finer("Batch alarm message sent successfully");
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
    jsonSerializer.key(ALARMS).array();
    _hasData = false;
    allNew = true;
  }

  @Override
  protected BAbstractTransport getTransport()
  {
    return config.getTransport(ISendBatchAlarmHandler.getOperationId());
  }

  private boolean allNew;

  public static final String VERSION = "1";

  private final static Logger log = Logger.getLogger("cloudLink.channel.alarm");
}
