/*
 * Batches Niagara BEvents, component events and command events into one JSON message whose root
 * holds the system GUID and an Events array. Each add opens an event object, writes the generator
 * fields, hands the writer to a serializer for that event type and closes the object. If
 * serialization fails, the error is logged and the object is closed instead. toMessage closes the
 * array and root and hands off to the inherited builder, or returns null if no add has succeeded
 * since the last reset.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.command.CommandEvent;
import com.tridium.cloudLink.forge.channel.BForgeMonoTransportChannelConfig;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.event.BEvent;
import javax.baja.sys.BComponentEvent;

/**
 * Write info for all event types
 */
public class ForgeAmqpSendEventHandler
    extends ForgeAmqpHandler
    implements ISendEventHandler
{
    public ForgeAmqpSendEventHandler(BChannelConfig channelConfig)
    {
        // Must be assigned before initializeMessage, which writes the system GUID from this config
        // into the root object.
        this.config = (BForgeMonoTransportChannelConfig) channelConfig;

        makeMessageHeaders(NEW_EVENT_MSG, VERSION, config);

        initializeMessage();
    }

    public int add(BEvent event)
    {
        try
        {
            jsonSerializer.object();

            // Add all common data for an event
            addCommonData();

            ForgeAmqpEventSerializer serializer = new ForgeAmqpEventSerializer();
            // Parse the event data into the JSON structure
            serializer.serialize(event, config, jsonSerializer);

            jsonSerializer.endObject();

            // Set only after serialization and closing succeed, so a batch in which every add
            // failed makes toMessage return null.
            _hasData = true;
        }
        catch (Exception ex)
        {
            log.log(Level.INFO, String.format("Error serializing Niagara BEvent to Forge Event:%s", ex), log.isLoggable(Level.FINE) ? ex : null);
            // Closes the object left open by the failure so that later events still land in the
            // Events array.
            endEventObject();
        }

        // Returns the buffered length plus two for the closing bracket and brace, so 500
        // characters give 502.
        return stringWriter.getBuffer().length() + MSG_END_SIZE;
    }

    public int add(BComponentEvent componentEvent)
    {
        try
        {
            jsonSerializer.object();

            addCommonData();

            ForgeAmqpComponentEventSerializer serializer = new ForgeAmqpComponentEventSerializer();

            // Parse the component event data into the JSON structure
            serializer.serialize(componentEvent, config, jsonSerializer);

            jsonSerializer.endObject();

            _hasData = true;
        }
        catch (Exception ex)
        {
            log.log(Level.INFO, String.format("Error serializing Niagara BComponentEvent to Forge Event:%s", ex), log.isLoggable(Level.FINE) ? ex : null);
            endEventObject();
        }

        return stringWriter.getBuffer().length() + MSG_END_SIZE;
    }

    @Override
    public int add(CommandEvent eventData)
    {
        try
        {
            jsonSerializer.object();

            addCommonData();

            ForgeAmqpCommandEventSerializer serializer = new ForgeAmqpCommandEventSerializer();

            serializer.serialize(eventData, config, jsonSerializer);

            jsonSerializer.endObject();

            // Use the command's correlationId for this message
            correlationId = eventData.getCorrelationId();
            // Overwrites both the generated CorrelationId header and the field that the inherited
            // toMessage copies to the AMQP property. With several command events in one batch the
            // last one wins, and a failed serialize leaves both unchanged.
            messageHeaders.put("CorrelationId", correlationId);

            _hasData = true;
        }
        catch (Exception ex)
        {
            log.log(Level.INFO, String.format("Error serializing CommandEvent to Forge Event:%s", ex), log.isLoggable(Level.FINE) ? ex : null);
            endEventObject();
        }

        return stringWriter.getBuffer().length() + MSG_END_SIZE;
    }

    // Closes the event object opened by a failed add, so the builder stays consistent
    private void endEventObject()
    {
        try
        {
            jsonSerializer.endObject();
        }
        catch (Exception closeEx)
        {
            // A failure while closing is only logged at FINE, so add still returns normally.
            log.log(Level.FINE, "Unable to close Forge Event object", closeEx);
        }
    }

    @Override
    protected void initializeMessage()
    {
        super.initializeMessage();

        jsonSerializer.object();
        jsonSerializer.key("SystemGuid").value(config.getSystemGuid());
        jsonSerializer.key("Events").array();
        // Cleared on every reset, including the reset the inherited toMessage performs after a
        // non-final message.
        _hasData = false;
    }

    @Override
    protected BAbstractTransport getTransport()
    {
        return config.getTransport(ISendEventHandler.getOperationId());
    }

    /**
     * Add the GeneratorId and GeneratorType elements to the event data
     */
    protected void addCommonData()
    {
        jsonSerializer.key("GeneratorId").value(config.getSystemGuid());
        jsonSerializer.key("GeneratorType").value("CloudLink");
    }

    @Override
    public IMessage toMessage(boolean isFinal)
    {
        if (!_hasData)
        {
            // Returns before closing the array, so the builder stays open and later adds append to
            // the same batch.
            return null;
        }

        jsonSerializer.endArray();
        jsonSerializer.endObject();

        return super.toMessage(isFinal);
    }

    public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Boolean> channelFuture, IMessage message)
    {
        CompletableFuture<IMessageResponse> future = new CompletableFuture<>();

        // Once the future responds, complete the original future
        future.whenComplete((resp, err) ->
            {
                if (err != null)
                {
                    log.log(Level.WARNING, "Event message got error", log.isLoggable(Level.FINE) ? err : null);
                    channelFuture.complete(false);
                }
                else
                {
                    // correlationId is read when the future completes, not when getFuture is
                    // called, so the log shows whatever value the handler holds at that moment.
                    log.finer(String.format("Event message sent successfully: correlationId=[%s]", correlationId));
                    channelFuture.complete(true);
                }
            }
        );

        return future;
    }

    private final static Logger log = Logger.getLogger("cloudLink.channel.event");

    private boolean _hasData;

    protected final BForgeMonoTransportChannelConfig config;

    public static final String NEW_EVENT_MSG = "NewEventMessage";
    public static final String VERSION = "2";

    // Number of characters that close the message
    private static final int MSG_END_SIZE = 2;
}
