/*
 * Buffers written bytes into one fixed-size block and, each time it fills, sends it as an Azure
 * Put Block request through the channel's message queue, recording the block id and its response
 * future. close sends any remaining partial block and waits for all block futures up to a
 * configured timeout. It then sends a Put Block List request that commits the ids in send order,
 * and waits for that too. The block buffer, its fill offset and the id and future lists are the
 * state that write, sendBlock and close share.
 */
package com.tridium.cloudLink.azure.file;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BNumber;
import javax.baja.sys.BValue;

/**
 * {@link OutputStream} for rendering data to blob storage by using multipart uploads. This stream can
 * be used to send a stream of data without knowing how much data will be sent. It uploads individual
 * blocks asynchronously as they become available.
 */
public class AzureBlobOutputStream
  extends OutputStream
{
  /**
   * Constructor.
   *
   * @param endpoint          The upload Url where {@link AzureBlobOutputStream} will send data blocks
   * @param blockSize         The {@code byte} size of block uploads for multi-block transfers. Values will
   *                          be clamped between 8 KiB and 256 MiB, inclusive.
   * @param contentType       The encoding type of the upload data
   * @param metadata          Optional metadata that will attach string metadata to the blob
   * @param channel           The channel that will handle the upload messages
   */
  public AzureBlobOutputStream(String endpoint, int blockSize, String contentType, Map<String, Object> metadata, BAbstractClientChannel channel)
  {
    // Both are dereferenced on every block send and at close, so a null is rejected here rather
    // than failing later mid-upload.
    Objects.requireNonNull(endpoint, "endpoint cannot be null");
    Objects.requireNonNull(channel, "channel cannot be null");

    // Clamp block size between 8k and 256m
    if (blockSize < MIN_BLOCK_SIZE)
    {
      // For example, a requested 1000 becomes 8192, and 300 MiB becomes 256 MiB.
      blockSize = MIN_BLOCK_SIZE;
    }
    else if (blockSize > MAX_BLOCK_SIZE)
    {
      blockSize = MAX_BLOCK_SIZE;
    }

    this.channel = channel;
    // One buffer per stream, sized to the clamped block size and refilled for each block after
    // offsetInBlock is reset.
    block = new byte[blockSize];
    offsetInBlock = 0;

    this.contentType = contentType;
    blockIds = new ArrayList<>();
    futures = new ArrayList<>();

    int split = endpoint.indexOf('?');
    if (split > -1)
    {
      this.baseUrl = endpoint.substring(0, split);
      this.baseQueryString = endpoint.substring(split + 1);
    }
    else
    {
      this.baseUrl = endpoint;
      this.baseQueryString = "";
    }
    // Metadata is only read when building the commit request, where each entry becomes an
    // x-ms-meta- header.
    this.metadata = metadata != null ? Collections.unmodifiableMap(metadata) : Collections.emptyMap();
    open = true;
  }

  @Override
  public void write(byte[] buf, int off, int len)
    throws IOException
  {
    Objects.requireNonNull(buf, "write buffer cannot be null");
    // The sum checks catch int overflow of off + len, which would otherwise pass the length test
    // as a negative number.
    if ((off < 0) || (off > buf.length) || (len < 0) ||
      ((off + len) > buf.length) || ((off + len) < 0))
    {
      throw new IndexOutOfBoundsException(String.format("invalid length and offset combination, offset: %d, length: %d", off, len));
    }

    if (len == 0)
    {
      return;
    }

    int position = off;
    // Loops while the buffered bytes plus the bytes still to copy exceed one block. With a 8192
    // block, offsetInBlock 8000 and len 500, it copies 192 bytes and sends; the remaining 308 then
    // fit and are buffered.
    while ((offsetInBlock + off + len) - position > block.length)
    {
      System.arraycopy(buf, position, block, offsetInBlock, block.length - offsetInBlock);
      position += block.length - offsetInBlock;
      offsetInBlock = block.length;
      sendBlock();
    }

    // A write that exactly fills the block leaves it unsent until the next write or close, unlike
    // write(int), which sends as soon as the block is full.
    System.arraycopy(buf, position, block, offsetInBlock, off + len - position);
    offsetInBlock += off + len - position;
  }

  @Override
  public void write(int b)
    throws IOException
  {
    block[offsetInBlock++] = (byte)b;
    if (offsetInBlock == block.length)
    {
      sendBlock();
    }
  }

  @Override
  public void close()
  {
    // Makes repeated close calls no-ops once a close has completed.
    if (!open)
    {
      return;
    }

    // If the last partial buffer has data, write that last block
    if (offsetInBlock > 0)
    {
      // The last block may be shorter than the buffer; its length is offsetInBlock, used for
      // Content-Length and the CRC.
      sendBlock();
    }

    // Wait for everything to send
    try
    {
      // With nothing ever written, no block was sent and no commit request is made.
      if (!futures.isEmpty())
      {
        // The timeout is in minutes and is applied separately to the block wait and to the commit
        // wait, so the worst case is twice this value.
        int timeout = DEFAULT_TIMEOUT;
        BValue timeoutValue = channel.getChannelConfig().get(TIMEOUT_PROPERTY);
        if (timeoutValue instanceof BNumber)
        {
          timeout = ((BNumber)timeoutValue).getInt();
        }

        log.info(() -> String.format("Channel with name \"%s\" of type \"%s\" is uploading data to %s", channel.getName(), channel.getChannelType(), baseUrl));

        // Every block request must finish before the commit is sent, because the commit names all
        // block ids.
        CompletableFuture.allOf(futures.toArray(CloudLinkConstants.EMPTY_COMP_FUTURE_ARRAY)).get(timeout, TimeUnit.MINUTES);
        commitIds().get(timeout, TimeUnit.MINUTES);
      }
    }
    catch (ExecutionException | InterruptedException | TimeoutException e)
    {
      throw new RuntimeException(e);
    }


    open = false;
  }

  /**
   * Sends the current block as one Put Block request and resets the buffer offset so writing can
   * continue while the request is pending.
   */
  private void sendBlock()
  {
    // Generate a unique block ID of a fixed length for every block.
    String blockId = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
    // Ids are kept in send order, which is the order commitIds lists them, and so the order of the
    // data in the blob.
    blockIds.add(blockId);

    // Build URL
    URL url = null;
    try
    {
      // Block requests carry comp=block and the id first, followed by the original SAS query, for
      // example "base?comp=block&blockid=ID&sv=x".
      url = new URL(String.format("%s?comp=block&blockid=%s%s", baseUrl, blockId, !baseQueryString.isEmpty() ? '&' + baseQueryString : ""));
    }
    catch (MalformedURLException e)
    {
      log.log(Level.WARNING, "Unable to build URL for file upload block message", log.isLoggable(Level.FINE) ? e : null);
    }

    // Make headers without metadata and add the x-ms-content-crc64 header
    Map<String, Object> headers = makeHeaders(offsetInBlock, false);
    // The CRC64 covers only the first offsetInBlock bytes, the valid part of the buffer.
    headers.put(CRC, Base64.getEncoder().encodeToString(AzureCrc64.hash(block, offsetInBlock)));

    BChannelConfig config = channel.getChannelConfig();
    // Authenticator and transport are both looked up under the start file upload operation id, the
    // same id used to enqueue the message.
    BAbstractClientAuthenticator authenticator = config.getAuthenticator(IStartFileUploadHandler.getOperationId());
    final HashMap<String, Object> props = new HashMap<>();

    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      // The authenticator fills props; only its "cert-alias" entry is used, as the client
      // certificate alias for the request.
      authenticator.addMessageHandlerProperties(config.getTransport(IStartFileUploadHandler.getOperationId()), null, props);
      return null;
    });
    // Build message
    HttpRequestMessage message = new HttpRequestMessage.Builder(HttpRequestMessage.Method.PUT, url, headers)
                         .mimeType(contentType)
                         .body(block)
                         .certAlias((String)props.get("cert-alias"))
                         .build();
    // The offset must be reset after the headers and CRC above, which read it as the block length.
    offsetInBlock = 0;
    BAbstractTransport transport = config.getTransport(IStartFileUploadHandler.getOperationId());
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    // Retries come from the transport's setting and apply to each block request separately.
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message, future, transport.getMessageRetries());
    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      config.blockingEnqueueMessage(IStartFileUploadHandler.getOperationId(), wrapper);
      return null;
    });

    // The future is added only after enqueueing; close waits on all of these before committing.
    futures.add(future);
    transport.notifyPending();
  }

  /**
   * Builds the Date, x-ms-version and Content-Length headers. Metadata headers are added only when
   * addMetadata is true, which is the case only for the commit request.
   */
  private Map<String, Object> makeHeaders(int contentLength, boolean addMetadata)
  {
    Map<String, Object> headers = new HashMap<>();
    headers.put(DATE, BAbsTime.now().encodeToString());
    headers.put(VERSION_HEADER, VERSION_VALUE);
    headers.put("Content-Length", contentLength);

    if (addMetadata)
    {
      for (Map.Entry<String, Object> entry : metadata.entrySet())
      {
        // A key "owner" becomes the header "x-ms-meta-owner", with the value's toString reduced to
        // ASCII.
        headers.put(METADATA_PREFIX + entry.getKey(), encodeMetadata(entry.getValue().toString()));
      }
    }
    return headers;
  }

  /**
   * This method will remove any non-ASCII characters from the input string.
   *
   * @param val  The string to be encoded.
   * @return     The encoded string.
   */
  protected String encodeMetadata(String val)
  {
    // Drops every char with code 128 or above instead of escaping it, so "café" becomes "caf".
    boolean changed = false;
    StringBuilder out = new StringBuilder(val.length());
    for (int lcv = 0; lcv < val.length(); lcv++)
    {
      int c = val.charAt(lcv);
      if (c < 128)
      {
        out.append((char)c);
      }
      else
      {
        changed = true;
      }
    }

    // When nothing was dropped, the original string is returned without copying.
    return changed ? out.toString() : val;
  }

  /**
   * Builds a BlockList XML body listing each id as a Latest entry in send order and PUTs it with
   * comp=blocklist. The returned future is the one close waits on.
   */
  private CompletableFuture<IMessageResponse> commitIds()
  {
    StringBuilder stringBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<BlockList>\n");

    for (String id : blockIds)
    {
      stringBuilder.append("<Latest>");
      stringBuilder.append(id);
      stringBuilder.append("</Latest>\n");
    }

    stringBuilder.append("</BlockList>\n");

    // Build URL
    URL url = null;
    try
    {
      url = new URL(String.format("%s?comp=blocklist%s", baseUrl, !baseQueryString.isEmpty() ? '&' + baseQueryString : ""));
    }
    catch (MalformedURLException e)
    {
      log.log(Level.WARNING, "Unable to build URL for file upload commit blocks message", log.isLoggable(Level.FINE) ? e : null);
    }

    // The body is encoded to bytes before building the headers, so Content-Length counts bytes,
    // not chars.
    byte[] body = stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
    BChannelConfig config = channel.getChannelConfig();

    BAbstractClientAuthenticator authenticator = config.getAuthenticator(IStartFileUploadHandler.getOperationId());
    HashMap<String, Object> props = new HashMap<>();

    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      authenticator.addMessageHandlerProperties(config.getTransport(IStartFileUploadHandler.getOperationId()), null, props);
      return null;
    });

    // Only this request attaches the metadata headers, since Azure applies them when the block
    // list is committed.
    HttpRequestMessage message = new HttpRequestMessage.Builder(HttpRequestMessage.Method.PUT, url, makeHeaders(body.length, true))
                         .mimeType("application/xml")
                         .body(body)
                         .certAlias((String)props.get("cert-alias"))
                         .build();
    BAbstractTransport transport = config.getTransport(IStartFileUploadHandler.getOperationId());
    CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message, future, transport.getMessageRetries());
    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      // The commit uses enqueueMessage, while block sends use blockingEnqueueMessage.
      config.enqueueMessage(IStartFileUploadHandler.getOperationId(), wrapper);
      return null;
    });
    transport.notifyPending();

    return future;
  }

  private final byte[] block;
  /**
   * Number of valid bytes in block, from 0 up to block.length; it is reset to 0 after each send.
   */
  private int offsetInBlock;
  private boolean open;

  private final Map<String, Object> metadata;
  private final String contentType;
  private final String baseQueryString;
  private final String baseUrl;

  /**
   * blockIds and futures grow together, one entry each per sendBlock call.
   */
  private final List<String> blockIds;
  private final List<CompletableFuture<IMessageResponse>> futures;

  private final BAbstractClientChannel channel;

  private static final int MIN_BLOCK_SIZE = 8192;
  private static final int MAX_BLOCK_SIZE = 256 * 1024 * 1024;
  /**
   * In minutes; used when the channel config has no numeric uploadTimeout.
   */
  private static final int DEFAULT_TIMEOUT = 5;
  private static final String CRC = "x-ms-content-crc64";
  private static final String DATE = "Date";
  private static final String METADATA_PREFIX = "x-ms-meta-";
  private static final String TIMEOUT_PROPERTY = "uploadTimeout";
  private static final String VERSION_HEADER = "x-ms-version";
  /**
   * Azure Storage REST API version sent in the x-ms-version header of every request.
   */
  private static final String VERSION_VALUE = "2021-08-06";

  private static final Logger log = Logger.getLogger("cloudLink.file.upload");
}
