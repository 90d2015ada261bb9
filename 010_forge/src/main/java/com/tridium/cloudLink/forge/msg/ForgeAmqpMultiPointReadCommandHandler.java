/*
 * Builds the JSON reply to a multi point read command: one root object holding a PointValues
 * array, with an entry per point value or error. initializeMessage opens the root and the array,
 * add and addError append entries, and toMessage closes both before the inherited code encodes,
 * optionally compresses and wraps the text.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpCommandChannelConfig;
import com.tridium.cloudLink.msg.IMultiPointReadCommandHandler;
import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.status.BStatusValue;

public class ForgeAmqpMultiPointReadCommandHandler
    extends ForgeAmqpHandler
    implements IForgeMultiPointReadCommandHandler
{
    public ForgeAmqpMultiPointReadCommandHandler(BChannelConfig channelConfig)
    {
        // Assigned first because makeMessageHeaders reads the system GUID from this config.
        this.config = (BForgeAmqpCommandChannelConfig) channelConfig;

        makeMessageHeaders(COMMAND, VERSION, config);

        initializeMessage();
    }

    @Override
    public void addError(int code, String message)
    {
        jsonSerializer.object();
        // An error with no point gets an empty PointId, the message as Status and a null Value.
        jsonSerializer.key("PointId").value("");
        jsonSerializer.key("Status").value(message);
        jsonSerializer.key("Value").value(null);
        jsonSerializer.endObject();
    }

    @Override
    public void addError(String pointId, int code, String message)
    {
        jsonSerializer.object();
        jsonSerializer.key("PointId").value(pointId);
        jsonSerializer.key("Status").value(message);
        jsonSerializer.key("Value").value(null);
        jsonSerializer.endObject();
    }

    @Override
    public void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    @Override
    public int add(String name, BStatusValue value)
    {
        jsonSerializer.object();
        jsonSerializer.key("PointId").value(name);
        jsonSerializer.key("Status").value('\"' + value.getStatus().toString() + '\"');
        jsonSerializer.key("Value").value(value.getValueValue().toString());
        jsonSerializer.endObject();

        // Returns the length the text will have once the closing bracket and brace are added, so
        // 40 buffered characters give 42; this counts characters, not UTF-8 bytes.
        return stringWriter.getBuffer().length() + MSG_END_SIZE;
    }

    @Override
    public IMessage toMessage(boolean isFinal)
    {
        // Both closes must come before the inherited toMessage, which reads the buffer and, for a
        // non-final message, calls initializeMessage to reopen them for the next batch.
        jsonSerializer.endArray();
        jsonSerializer.endObject();

        AmqpMessage msg = (AmqpMessage) super.toMessage(isFinal);
        // If this is a response to a message, add the correlation Id
        if (correlationId != null)
        {
            // The correlationId declared in this class hides the inherited one, so only the AMQP
            // property changes here while the CorrelationId header keeps the generated value;
            // clearing it limits the override to this one message.
            msg.getMessage().setCorrelationId(correlationId);
            correlationId = null;
        }

        return msg;
    }

    public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Boolean> channelFuture, IMessage message)
    {
        // When the returned future completes, an exception sets channelFuture to false and a
        // normal result sets it to true.
        CompletableFuture<IMessageResponse> future = new CompletableFuture<>();

        // Once the future responds, complete the original future
        future.whenComplete((resp, err) ->
            {
                if (err != null)
                {
                    log.log(Level.WARNING, "Multi Point read command response got error", log.isLoggable(Level.FINE) ? err : null);
                    channelFuture.complete(false);
                }
                else
                {
                    log.finer("Multi Point read command response message sent successfully");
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
        jsonSerializer.key("PointValues").array();
    }

    @Override
    protected BAbstractTransport getTransport()
    {
        return config.getTransport(IMultiPointReadCommandHandler.getOperationId());
    }

    private final BForgeAmqpCommandChannelConfig config;
    private String correlationId;

    public static final String COMMAND = "MultiPointReadResponse";
    public static final String VERSION = "1";

    // Number of characters that close the message
    private static final int MSG_END_SIZE = 2;

    private final static Logger log = Logger.getLogger("cloudLink.channel.command");
}
