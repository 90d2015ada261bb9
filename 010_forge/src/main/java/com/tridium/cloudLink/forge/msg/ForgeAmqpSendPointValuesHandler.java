/*
 * Batches point values into a history update message whose root holds a HistorySamples array of
 * entries with ItemName, Quality, Time and Value. Values arrive either as Niagara objects, named
 * by their cloud ID tag or their nav ord, or as COV records that carry their own id and timestamp.
 * initializeMessage opens the root and the array, each add appends one entry, and toMessage closes
 * both before the inherited code builds the AMQP message.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpPointChannelConfig;
import com.tridium.cloudLink.forge.util.Utils;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;
import com.tridium.cloudLink.points.CovRecord;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.time.OffsetDateTime;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.naming.OrdQuery;
import javax.baja.nav.BINavNode;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BIObject;

public class ForgeAmqpSendPointValuesHandler
    extends ForgeAmqpHandler
    implements ISendPointValuesHandler
{
    public ForgeAmqpSendPointValuesHandler(BChannelConfig channelConfig)
    {
        this.config = (BForgeAmqpPointChannelConfig) channelConfig;

        makeMessageHeaders(COMMAND, VERSION, config);

        initializeMessage();
    }

    public int add(BIObject value)
    {
        if (value == null)
        {
            log.info("Unable to add item to snapshot point update; input is null");
            // A null input writes nothing and leaves hasData unchanged; the current size estimate
            // is still returned.
            return stringWriter.getBuffer().length() + MSG_END_SIZE;
        }

        String id = (String) CloudLinkTagUtil.getCloudIdString(value).orElse(null);

        // If the item didn't have a cloud ID and is a BINavNode, use the last part of its nav ord as the id
        if (id == null && value instanceof BINavNode)
        {
            // An object without a cloud ID that is a nav node falls back to the text of the last
            // query of its parsed nav ord.
            OrdQuery[] ordParts = ((BINavNode) value).getNavOrd().parse();

            id = ordParts[ordParts.length - 1].toString();
        }

        if (id != null)
        {
            jsonSerializer.object();
            jsonSerializer.key(ITEM_NAME).value(id);

            // If the value is a BControlPoint, use its out status value
            if (value instanceof BControlPoint)
            {
                // Control points report their out status value; the status text is wrapped in
                // quote characters and the time is taken as now.
                BStatusValue statusValue = ((BControlPoint) value).getOutStatusValue();
                jsonSerializer.key(QUALITY).value('\"' + statusValue.getStatus().toString() + '\"');
                jsonSerializer.key(TIME).value(OffsetDateTime.now().toString());
                jsonSerializer.key(VALUE).value(Utils.getStringValue(statusValue.getValueValue()));
            }
            // Other values have no quality
            else
            {
                // Add empty string to the quality element
                jsonSerializer.key(QUALITY).value("\"\"");
                // Other objects get a Quality of two quote characters, the current time as
                // ISO-8601 with an offset, and the object itself as the value.
                jsonSerializer.key(TIME).value(OffsetDateTime.now().toString());
                jsonSerializer.key(VALUE).value(value);
            }

            jsonSerializer.endObject();

            _hasData = true;
        }
        else
        {
            // Objects with no cloud ID that are not nav nodes are skipped, leaving only a log
            // entry.
            log.info("Unable to add item to snapshot point update; cloud id is null");
        }

        // Returns the buffered length plus two for the closing bracket and brace, so 1000
        // characters give 1002.
        return stringWriter.getBuffer().length() + MSG_END_SIZE;
    }

    public int add(CovRecord value)
    {
        if (value == null)
        {
            log.info("Unable to add item to snapshot point update; input is null");
            return stringWriter.getBuffer().length() + MSG_END_SIZE;
        }

        jsonSerializer.object();

        // COV records are not checked for a missing id, and they use the record's own timestamp
        // rather than the current time.
        jsonSerializer.key(ITEM_NAME).value(value.getId());

        BStatusValue statusValue = value.getStatusValue();
        jsonSerializer.key(QUALITY).value('\"' + statusValue.getStatus().toString() + '\"');
        jsonSerializer.key(TIME).value(value.getTimeStamp().toString());
        jsonSerializer.key(VALUE).value(Utils.getStringValue(statusValue.getValueValue()));

        jsonSerializer.endObject();

        _hasData = true;

        return stringWriter.getBuffer().length() + MSG_END_SIZE;
    }

    public boolean hasData()
    {
        // True once any entry has been written since the last initializeMessage.
        return _hasData;
    }

    @Override
    public IMessage toMessage(boolean isFinal)
    {
        // Unlike the event handler, this always closes and builds the message, so a batch with no
        // entries yields an empty HistorySamples array; hasData lets a caller check for that
        // first.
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
                    log.log(Level.WARNING, "Point Snapshot Update message got error", log.isLoggable(Level.FINE) ? err : null);
                    channelFuture.complete(false);
                }
                else
                {
                    log.finer("Point Snapshot Update message sent successfully");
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

        jsonSerializer.key("HistorySamples");
        jsonSerializer.array();

        // Reset here so that the flag covers only the batch now being built.
        _hasData = false;
    }

    @Override
    protected BAbstractTransport getTransport()
    {
        return config.getTransport(ISendPointValuesHandler.getOperationId());
    }

    private boolean _hasData;

    private final BForgeAmqpPointChannelConfig config;

    public static final String ITEM_NAME = "ItemName";
    public static final String QUALITY = "Quality";
    public static final String TIME = "Time";
    public static final String VALUE = "Value";
    public static final String COMMAND = "HistoryUpdateMessage";
    public static final String VERSION = "1";

    // Number of characters that close the message
    private static final int MSG_END_SIZE = 2;

    private final static Logger log = Logger.getLogger("cloudLink.channel.point");
}
