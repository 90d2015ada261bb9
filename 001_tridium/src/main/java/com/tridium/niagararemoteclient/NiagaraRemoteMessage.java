/*
 * Encodes and decodes the tunnel's binary frame: one type byte, a four-byte big-endian int header,
 * then an optional payload running to the end of the frame. parseMessage turns received websocket
 * bytes into a message, and toBytes builds the bytes to send.
 */
package com.tridium.niagararemoteclient;

import java.nio.ByteBuffer;
import java.util.Objects;

public class NiagaraRemoteMessage
{
    private final byte messageType;
    private final int header;
    private final byte[] messageData;

    public NiagaraRemoteMessage(byte messageType, int header, byte[] messageData)
    {
        this.messageType = messageType;
        this.header = header;
        this.messageData = messageData;
    }

    /**
     * Checks only the length against the five-byte header and the type byte against the five known
     * types; offset and length must lie within the array, or ByteBuffer.wrap throws
     * IndexOutOfBoundsException.
     */
    public static NiagaraRemoteMessage parseMessage(byte[] messageBytes, int offset, int length)
    {
        Objects.requireNonNull(messageBytes);

        if(length < NiagaraRemoteConstants.MESSAGE_HEADER_SIZE)
        {
            throw new IllegalArgumentException("Message too short");
        }

        ByteBuffer buffer = ByteBuffer.wrap(messageBytes, offset, length);
        byte messageType = buffer.get();

        if(messageType != NiagaraRemoteConstants.MESSAGE_TYPE_DATA
           && messageType != NiagaraRemoteConstants.MESSAGE_TYPE_OPEN
           && messageType != NiagaraRemoteConstants.MESSAGE_TYPE_CLIENT_HELLO
           && messageType != NiagaraRemoteConstants.MESSAGE_TYPE_SERVER_HELLO
           && messageType != NiagaraRemoteConstants.MESSAGE_TYPE_STATUS )
        {
            throw new IllegalArgumentException(String.format("Unrecognized message type 0x%02x", messageType));
        }

        // Read big-endian; the adapter uses it as the connection id for OPEN, STATUS and DATA
        // frames and as the protocol version for hello frames.
        int header = buffer.getInt();

        // Stays null, not empty, when exactly five bytes arrive.
        byte[] messageData = null;

        if(buffer.hasRemaining())
        {
            messageData = new byte[buffer.remaining()];
            buffer.get(messageData);
        }

        return new NiagaraRemoteMessage(messageType, header, messageData);
    }

    /**
     * Sizes the array exactly: a STATUS frame with one status byte becomes six bytes, namely type,
     * four header bytes and the status.
     */
    public byte[] toBytes()
    {
        int messageLength = NiagaraRemoteConstants.MESSAGE_HEADER_SIZE;

        if(messageData != null)
        {
            messageLength += messageData.length;
        }

        byte[] message = new byte[messageLength];
        ByteBuffer buffer = ByteBuffer.wrap(message);

        buffer.put(messageType);
        buffer.putInt(header);

        if(messageData != null)
        {
            buffer.put(messageData);
        }

        return message;
    }

    public byte getMessageType()
    {
        return messageType;
    }

    public int getHeader()
    {
        return header;
    }

    public byte[] getMessageData()
    {
        return messageData;
    }

}
