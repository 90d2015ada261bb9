package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.CloudLinkConstants.CLOUD_LINK_TRANSPORT_AMQP;
import static com.tridium.cloudLink.forge.ForgeConstants.CLOUD_LINK_FORGE_PLATFORM;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.OBJECT_TYPE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.OBJECT_VERSION;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.forge.util.Utils;
import com.tridium.cloudLink.msg.IGetLastTimestampsHandler;
import com.tridium.cloudLink.msg.IRegisterCommandsHandler;
import com.tridium.cloudLink.msg.ISendAlarmHandler;
import com.tridium.cloudLink.msg.ISendBatchAlarmHandler;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;
import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.IGetMessageKey;
import com.tridium.cloudLink.transport.IMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Properties;

/**
 * Builds the Forge message handlers of the operations the Forge channel configs send over AMQP
 * (alarms, commands, events, heartbeats, histories, points), and tells the AMQP transport how to
 * read a Forge message: an inbound command is routed by its route, "ObjectType.ObjectVersion" of
 * its headers (the route a Forge command registers for), and a reply is matched by its AMQP
 * correlation id, which carries the CorrelationId of the request it answers.
 */
@NiagaraType
public class BForgeAmqpHandlerFactory
  extends BAbstractCloudLinkHandlerFactory
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeAmqpHandlerFactory.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public String getPlatformType()
  {
    return CLOUD_LINK_FORGE_PLATFORM;
  }

  @Override
  public String getTransportType()
  {
    return CLOUD_LINK_TRANSPORT_AMQP;
  }

  /**
   * The key is "ObjectType.ObjectVersion", e.g. "PointWriteCommand.1", or "" for a message
   * without an ObjectType.
   */
  @Override
  public IGetMessageKey<AmqpMessage> getMessageKeyHandler()
  {
    return BForgeAmqpHandlerFactory::getRoute;
  }

  /**
   * The correlation id is the AMQP correlation id, or null when the message has none (a command
   * sent by the cloud).
   */
  @Override
  public IGetMessageKey<AmqpMessage> getMessageCorrelationIdHandler()
  {
    return BForgeAmqpHandlerFactory::getCorrelationId;
  }

  @Override
  public Consumer<IMessage> getMessageLogger()
  {
    return BForgeAmqpHandlerFactory::logMessage;
  }

  //region Protected Implementation Methods

  @Override
  protected void registerHandlers()
  {
    // Alarm channel
    messageHandlerTypes.put(ISendAlarmHandler.class, ForgeAmqpSendAlarmHandler.class);
    messageHandlerTypes.put(ISendBatchAlarmHandler.class, ForgeAmqpSendBatchAlarmHandler.class);
    // Command channel: registration, status events and the replies of the commands
    messageHandlerTypes.put(IRegisterCommandsHandler.class, ForgeAmqpRegisterCommandsHandler.class);
    messageHandlerTypes.put(IForgeCommandResponseHandler.class, ForgeAmqpCommandResponseHandler.class);
    messageHandlerTypes.put(IForgePointReadCommandHandler.class, ForgeAmqpPointReadCommandHandler.class);
    messageHandlerTypes.put(IForgeMultiPointReadCommandHandler.class, ForgeAmqpMultiPointReadCommandHandler.class);
    messageHandlerTypes.put(IForgePointWriteCommandHandler.class, ForgeAmqpPointWriteCommandHandler.class);
    messageHandlerTypes.put(IForgeMultiPointWriteCommandHandler.class, ForgeAmqpMultiPointWriteCommandHandler.class);
    // Event and command channels
    messageHandlerTypes.put(ISendEventHandler.class, ForgeAmqpSendEventHandler.class);
    // Heartbeat channel
    messageHandlerTypes.put(ISendHeartbeatHandler.class, ForgeAmqpSendHeartbeatHandler.class);
    // History channel (its AMQP transport)
    messageHandlerTypes.put(IGetLastTimestampsHandler.class, ForgeAmqpGetLastTimestampsHandler.class);
    messageHandlerTypes.put(ISendHistoriesHandler.class, ForgeAmqpSendHistoriesHandler.class);
    // Point channel
    messageHandlerTypes.put(ISendPointValuesHandler.class, ForgeAmqpSendPointValuesHandler.class);
  }

  //endregion Protected Implementation Methods

  //region Private Implementation Methods

  private static String getRoute(AmqpMessage message)
  {
    Map<String, Object> headers = getHeaders(message);
    Object objectType = headers == null ? null : headers.get(OBJECT_TYPE);
    if (objectType == null)
    {
      return "";
    }
    return objectType.toString() + '.' + headers.get(OBJECT_VERSION);
  }

  private static String getCorrelationId(AmqpMessage message)
  {
    Properties properties = message.getAmqpProperties();
    Object correlationId = properties == null ? null : properties.getCorrelationId();
    return correlationId == null ? null : correlationId.toString();
  }

  private static Map<String, Object> getHeaders(AmqpMessage message)
  {
    ApplicationProperties headers = message.getMessage().getApplicationProperties();
    return headers == null ? null : headers.getValue();
  }

  /**
   * Logs an inbound message at FINE, and its headers and payload at FINEST.
   */
  private static void logMessage(IMessage message)
  {
    if (!log.isLoggable(Level.FINE) || !(message instanceof AmqpMessage))
    {
      return;
    }

    AmqpMessage amqpMessage = (AmqpMessage)message;
    Properties properties = amqpMessage.getAmqpProperties();
    Map<String, Object> headers = getHeaders(amqpMessage);
    log.fine(String.format("Received %s message: messageId=[%s] correlationId=[%s]",
      headers == null ? null : headers.get(OBJECT_TYPE),
      properties == null ? null : properties.getMessageId(),
      properties == null ? null : properties.getCorrelationId()));
    log.finest(() -> String.format("Received message, headers: %spayload [%s]",
      headers == null ? "" : Utils.makeHeaderString(headers),
      new String(amqpMessage.getPayload(), StandardCharsets.UTF_8)));
  }

  //endregion Private Implementation Methods

  private final static Logger log = Logger.getLogger("cloudLink.forge.msg");
}
