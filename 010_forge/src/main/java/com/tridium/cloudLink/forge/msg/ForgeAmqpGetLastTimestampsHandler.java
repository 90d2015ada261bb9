/*
 * Builds a request for the last known timestamps of a set of points and wires up the reply. The
 * constructor checks the config, creates headers and opens the JSON down to the PointIds array.
 * add appends ids, toMessage closes the structures, and getFuture links the send result to a
 * response callback keyed by correlation id. Calls must come in the order construct, add any
 * number of times, toMessage once, then getFuture with the built message.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BMultiTransportChannelConfig;
import com.tridium.cloudLink.forge.channel.IForgeChannelConfig;
import com.tridium.cloudLink.msg.GetLastTimestampsResult;
import com.tridium.cloudLink.msg.IGetLastTimestampsHandler;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles serialization of the get last timestamps request for AMQP channel
 */
public class ForgeAmqpGetLastTimestampsHandler extends ForgeAmqpHandler implements IGetLastTimestampsHandler
{

  /**
   * Constructor for {@link  ForgeAmqpGetLastTimestampsHandler}
   * @param channelConfig - should be MultiTransport with {@link IForgeChannelConfig} interface
   */
  public ForgeAmqpGetLastTimestampsHandler(BChannelConfig channelConfig)
  {
    // Both conditions are required. The config supplies per-operation transports and also the
    // headers made below.
    if (!(channelConfig instanceof BMultiTransportChannelConfig) || !(channelConfig instanceof IForgeChannelConfig))
      throw new IllegalStateException("The channel config must be a BMultiTransportChannelConfig and implement IForgeChannelConfig.");

    config = (BMultiTransportChannelConfig) channelConfig;

    // Headers are made before initializeMessage writes the body.
    makeMessageHeaders(COMMAND, VERSION, (IForgeChannelConfig) config);

    initializeMessage();
  }

  /**
   * Adds the point ids to the message
   * @param historyIds the list of point identifiers to add to the message
   * @return the message length after adding the ids, including the closing characters
   */
  @Override
  public int add(Collection<String> historyIds)
  {
    historyIds.forEach(jsonSerializer::value);
    // Gives the length the message would have if it were closed now. For example, a 1000-character
    // buffer returns 1005, since MSG_END_SIZE is 5.
    return stringWriter.getBuffer().length() + MSG_END_SIZE;
  }

  /**
   * Closes the open JSON structures and returns the {@link IMessage} representation
   *
   * @param complete passed on to the base handler
   */
  @Override
  public IMessage toMessage(boolean complete)
  {
    // Closes, in reverse order, the five structures opened in initializeMessage: PointIds array,
    // Body object, message object, Messages array and root object.
    jsonSerializer.endArray().endObject().endObject().endArray().endObject();

    return super.toMessage(complete);
  }

  @Override
  public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<GetLastTimestampsResult> channelFuture, IMessage message)
  {
    if (message == null)
      throw new IllegalArgumentException("message must not be null");

    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    // The correlation id is read now so the response callback can be registered under it once the
    // send completes.
    String correlationId = message.getMetadata().get("CorrelationId").toString();

    // The returned future stands for the send. If it fails, the channel future fails with the same
    // error. If it succeeds, a callback is registered for the reply on the "getLastTimestamp"
    // transport.
    future.whenComplete((resp, err) -> {
      if (err != null)
      {
        log.log(Level.WARNING, "Get last timestamp message got error", log.isLoggable(Level.FINE) ? err : null);
        channelFuture.completeExceptionally(err);
      }
      else
      {
        // the message was sent; register for the response
        log.finer("Get last timestamp message sent successfully");
        ((BAbstractConnectedTransport) config.getTransport("getLastTimestamp")).setMessageResponseCallback(
            correlationId,
            msg -> {
              try
              {
                log.finer("Get last timestamp response received");
                // The reply payload is decoded as UTF-8 JSON. Any parse error or Forge error
                // completes the channel future exceptionally rather than escaping the callback.
                GetLastTimestampsResult result = new ForgeAmqpGetLastTimestampResult(new JSONObject(new String(msg.getPayload(), StandardCharsets.UTF_8)), log);
                channelFuture.complete(result);
              }
              catch (Exception ex)
              {
                log.log(Level.INFO, "Error parsing get last timestamp response: " + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
                channelFuture.completeExceptionally(ex);
              }
            });
      }
    });
    return future;
  }

  @Override
  protected void initializeMessage()
  {
    // Base initialization runs before the request's JSON structure is opened.
    super.initializeMessage();
    jsonSerializer.object();
    jsonSerializer.key("Messages").array();
    jsonSerializer.object();
    jsonSerializer.key("MessageType").value(TYPE);
    jsonSerializer.key("MessageVersion").value(VERSION);
    jsonSerializer.key("Body").object();
    jsonSerializer.key("PointIds").array();
  }

  @Override
  protected BAbstractTransport getTransport()
  {
    // The transport is looked up by the handler's operation id in the multi-transport config.
    return config.getTransport(IGetLastTimestampsHandler.getOperationId());
  }

  private final BMultiTransportChannelConfig config;

  public static final String COMMAND = "IoTPlatformMessage";
  public static final String VERSION = "1";
  public static final String TYPE = "iot.platform.pointhistory.pointslasttimestamp.request";


  /**
   * Character count of the closing brackets written by toMessage, used by add to report the final
   * length.
   */
  private final static int MSG_END_SIZE = "]}}]}".length();
  private final static Logger log = Logger.getLogger("cloudLink.channel.history");
}
