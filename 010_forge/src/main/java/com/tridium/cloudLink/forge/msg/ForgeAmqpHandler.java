package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.forge.channel.IForgeChannelConfig;
import com.tridium.cloudLink.forge.util.Utils;
import com.tridium.cloudLink.msg.MessageOverflowException;
import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Builds one AMQP message for each JSON body. Subclasses open the JSON in initializeMessage and
 * close it in their toMessage before calling this one.
 */
public abstract class ForgeAmqpHandler
{
    /**
     * Compression is tried only when the payload is over 150 bytes. It is kept only when the
     * result is strictly smaller, and then the content type gets the transport's extension
     * appended. The size limit applies to the UTF-8 bytes after that step.
     */
    public IMessage toMessage(boolean isFinal)
    {
        // Write message to a String and flush the StringWriter before getting the buffer
        // to make sure that all of the buffer has been written
        stringWriter.flush();

        String messageId = UUID.randomUUID().toString();
        String payloadString = stringWriter.toString();
        byte[] payload = payloadString.getBytes(StandardCharsets.UTF_8);

        String messageContentType = contentType;

        // Check if the payload needs to be compressed
        if (payload.length > COMPRESSION_CUTOFF)
        {
            BAbstractTransport transport = getTransport();

            // Compress the payload and add the compressed extension
            byte[] compressedPayload = transport.compressData(payload, messageId);

            if (compressedPayload.length < payload.length)
            {
                int payloadSize = payload.length;

                payload = compressedPayload;
                messageContentType += transport.getCompressionExtension();

                log.finer(() -> String.format("Compressed Message is smaller than original payload: messageId=[%s], correlationId=[%s], compressedSize=[%d], originalSize=[%d]",
                    messageId, correlationId, compressedPayload.length, payloadSize));
            }
        }

        // Make sure the payload does not exceed the max message size for AMQP
        if (payload.length > 262144)
        {
            // Reset this handler's JSON builder
            initializeMessage();

            // 262144 bytes is 256 KiB. The builder is reset before throwing, so the oversized
            // content is dropped and the handler can take new data.
            throw new MessageOverflowException("Message too large for AMQP transport", payload.length, 262144L);
        }

        // Set the MessageContentType header
        messageHeaders.put("MessageContentType", messageContentType);

        AmqpMessage msg = new AmqpMessage(payload, messageHeaders);

        msg.getMessage().setCorrelationId(correlationId);
        msg.getMessage().setMessageId(messageId);

        log.fine(() -> String.format("Created %s message: messageId=[%s] correlationId=[%s]",
            messageHeaders.get("ObjectType"), messageId, correlationId));
        log.finest(() -> String.format("Sending message, headers: %spayload [%s]",
            Utils.makeHeaderString(messageHeaders), payloadString));

        // If this isn't the final message, create a new messageHeaders map so the old
        // messageHeaders won't be modified for future messages
        if (!isFinal)
        {
            // The message keeps the map it was given, and the handler continues with a copy. The
            // new CorrelationId that initializeMessage puts goes only into the copy. When isFinal
            // is true, neither the map nor the builder is reset.
            messageHeaders = new HashMap<>(messageHeaders);

            // Reset this handler's JSON builder
            initializeMessage();
        }

        return msg;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    protected abstract BAbstractTransport getTransport();

    /**
     * Must run before initializeMessage, which writes into messageHeaders. SystemGuid and From
     * carry the same value.
     */
    protected void makeMessageHeaders(String command, String version, IForgeChannelConfig config)
    {
        messageHeaders = new HashMap<>();

        messageHeaders.put("ObjectType", command);
        messageHeaders.put("ObjectVersion", version);
        messageHeaders.put("SystemGuid", config.getSystemGuid());
        messageHeaders.put("From", config.getSystemGuid());
    }

    /**
     * Runs once per message, and each message gets a fresh CorrelationId header. Overrides call
     * this first and then open their JSON.
     */
    protected void initializeMessage()
    {
        // Create a new StringWriter and JSONWriter for a new message
        stringWriter = new StringWriter();
        jsonSerializer = QuickJSONWriter.make(stringWriter);

        // Add a new CorrelationId for this message
        correlationId = UUID.randomUUID().toString();
        messageHeaders.put("CorrelationId", correlationId);
    }

    protected StringWriter stringWriter;
    protected JSONWriter jsonSerializer;
    protected Map<String, Object> messageHeaders;
    private String contentType = "application/json";
    protected String correlationId;

    // If the payload is larger than this size, attempt to compress it
    private static final int COMPRESSION_CUTOFF =  150;

    private final static Logger log = Logger.getLogger("cloudLink.forge.msg");
}
