/*
 * Builds the JSON reply to a single point read command as one flat object holding Status and
 * Value. initializeMessage opens the object, add or addError writes the two keys, and toMessage
 * closes it before the inherited code builds the AMQP message. A correlation id passed to
 * setCorrelationId overrides the generated one on that message.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpCommandChannelConfig;
import com.tridium.cloudLink.msg.IPointReadCommandHandler;
import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.status.BStatusValue;

public class ForgeAmqpPointReadCommandHandler
    extends ForgeAmqpHandler
    implements IForgePointReadCommandHandler
{
    public ForgeAmqpPointReadCommandHandler(BChannelConfig channelConfig)
    {
        this.config = (BForgeAmqpCommandChannelConfig) channelConfig;

        makeMessageHeaders(COMMAND, VERSION, config);

        initializeMessage();
    }

    @Override
    public int add(BStatusValue value)
    {
        // Keys go straight into the root object, so a second add before toMessage writes another
        // Status and Value pair into the same object.
        jsonSerializer.key("Status").value('\"' + value.getStatus().toString() + '\"');
        jsonSerializer.key("Value").value(value.getValueValue().toString());

        // Returns the buffered length plus one for the closing brace, so 30 characters give 31.
        return stringWriter.getBuffer().length() + MSG_END_SIZE;
    }

    @Override
    public void addError(int code, String message)
    {
        // Errors reuse the same keys, with the message as Status and a null Value.
        jsonSerializer.key("Status").value(message);
        jsonSerializer.key("Value").value(null);
    }

    @Override
    public void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    @Override
    public IMessage toMessage(boolean isFinal)
    {
        jsonSerializer.endObject();

        AmqpMessage msg = (AmqpMessage) super.toMessage(isFinal);
        // If this is a response to a message, add the correlation Id
        if (correlationId != null)
        {
            // The correlationId declared in this class hides the inherited one, so this sets only
            // the AMQP property; clearing it keeps the override to one message.
            msg.getMessage().setCorrelationId(correlationId);
            correlationId = null;
        }

        return msg;
    }

    public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Boolean> channelFuture, IMessage message)
    {
        CompletableFuture<IMessageResponse> future = new CompletableFuture<>();

        // Once the future responds, complete the original future
        future.whenComplete((resp, err) ->
            {
                if (err != null)
                {
                    // The stack trace is attached only when FINE logging is enabled.
                    log.log(Level.WARNING, "Point read command response got error", log.isLoggable(Level.FINE) ? err : null);
                    channelFuture.complete(false);
                }
                else
                {
                    log.finer("Point read command response message sent successfully");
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

        // Opens the root object after the inherited setup creates a fresh writer; toMessage closes
        // it.
        jsonSerializer.object();
    }

    @Override
    protected BAbstractTransport getTransport()
    {
        return config.getTransport(IPointReadCommandHandler.getOperationId());
    }

    private final BForgeAmqpCommandChannelConfig config;
    private String correlationId;

    public static final String COMMAND = "PointReadResponse";
    public static final String VERSION = "1";

    // The minimum size for adding the object to the stringWriter
    // 1 for the last character
    private static final int MSG_END_SIZE = 1;

    private final static Logger log = Logger.getLogger("cloudLink.channel.command");
}
