package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpHeartbeatChannelConfig;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;

/**
 * The body holds only SystemTime, written in toMessage. Nothing is added to the builder
 * beforehand.
 */
public class ForgeAmqpSendHeartbeatHandler
    extends ForgeAmqpHandler
    implements ISendHeartbeatHandler
{
    public ForgeAmqpSendHeartbeatHandler(BChannelConfig channelConfig)
    {
        // Throws ClassCastException unless the config is a BForgeAmqpHeartbeatChannelConfig.
        this.config = (BForgeAmqpHeartbeatChannelConfig) channelConfig;

        // Make the Message Headers
        makeMessageHeaders(COMMAND, VERSION, config);

        // Initialize the Message
        initializeMessage();
    }

    @Override
    public IMessage toMessage(boolean isFinal)
    {
        // Logged before super.toMessage, because a non-final call continues with a header copy
        // that gets a new EventId.
        log.finer(() -> "Heartbeat message event id " + messageHeaders.get(EVENT_ID));

        jsonSerializer.object();
        // The time is taken when the message is built, not when the handler was set up.
        jsonSerializer.key(SYSTEM_TIME).value(BAbsTime.now().encodeToString());
        jsonSerializer.endObject();

        return super.toMessage(isFinal);
    }

    /**
     * Return a CompletableFuture<IMessageResponse> for this type of message to indicate the message has been processed
     * Can be used to send and listen to messages that respond to this message
     * @param channelFuture the CompletableFuture for indicating to the IChannel that the message has been handled
     * @return CompletableFuture<IMessageResponse> that will indicate to the IChannel that the message has been handled
     */
    public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Boolean> channelFuture, IMessage message)
    {
        CompletableFuture<IMessageResponse> future = new CompletableFuture<>();

        // Once the future responds, complete the original future
        future.whenComplete((resp, err) ->
            {
                // An error completes channelFuture with false, and the stack trace is shown only
                // at FINE.
                if (err != null)
                {
                    log.log(Level.WARNING, "Heartbeat message got error", log.isLoggable(Level.FINE) ? err : null);
                    channelFuture.complete(false);
                }
                else
                {
                    log.finer("Heartbeat message sent successfully");
                    channelFuture.complete(true);
                }
            }
        );

        return future;
    }

    @Override
    protected void initializeMessage()
    {
        // Each message gets a new EventId next to its CorrelationId. The header map must already
        // exist, so the constructor calls makeMessageHeaders first.
        super.initializeMessage();

        // Add a new EventId for this message
        messageHeaders.put(EVENT_ID, UUID.randomUUID().toString());
    }

    @Override
    protected BAbstractTransport getTransport()
    {
        return config.getTransport(ISendHeartbeatHandler.getOperationId());
    }

    private final BForgeAmqpHeartbeatChannelConfig config;

    private final static Logger log = Logger.getLogger("cloudLink.channel.heartbeat");

    public static final String COMMAND = "HeartbeatRequest";
    public static final String EVENT_ID = "EventId";
    public static final String SYSTEM_TIME = "SystemTime";
    public static final String VERSION = "1";
}
