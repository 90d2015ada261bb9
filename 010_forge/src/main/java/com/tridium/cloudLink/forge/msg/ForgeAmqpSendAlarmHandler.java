package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.ALARMS;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.ALARM_CHANGE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.NEW_ALARM;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.OBJECT_TYPE;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpAlarmChannelConfig;
import com.tridium.cloudLink.msg.ISendAlarmHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecord;

/**
 * Sends one alarm: {"Alarms":[{...}]}, the same body as a batch of one. The message type is
 * NewAlarmMessage for an alarm neither acknowledged nor back to normal, and AlarmChangedMessage
 * for any later state of it.
 */
public class ForgeAmqpSendAlarmHandler
  extends ForgeAmqpAlarmHandler
  implements ISendAlarmHandler
{
  public ForgeAmqpSendAlarmHandler(BChannelConfig channelConfig)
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
    messageHeaders.put(OBJECT_TYPE, isNewAlarm(alarm) ? NEW_ALARM : ALARM_CHANGE);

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
   * A failed send completes channelFuture with false, and a sent alarm completes it with true.
   */
  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Boolean> channelFuture, IMessage message)
  {
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();

    future.whenComplete((resp, err) ->
      {
        if (err != null)
        {
          log.log(Level.WARNING, "Alarm message got error", log.isLoggable(Level.FINE) ? err : null);
          channelFuture.complete(false);
        }
        else
        {
          log.finer("Alarm message sent successfully");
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
  }

  @Override
  protected BAbstractTransport getTransport()
  {
    return config.getTransport(ISendAlarmHandler.getOperationId());
  }

  /**
   * An alarm is new until it is acknowledged or returns to normal.
   */
  static boolean isNewAlarm(BAlarmRecord alarm)
  {
    return alarm.getAckTime().isNull() && alarm.getNormalTime().isNull();
  }

  public static final String VERSION = "1";

  // Number of characters that close the message
  static final int MSG_END_SIZE = 2;

  private final static Logger log = Logger.getLogger("cloudLink.channel.alarm");
}
