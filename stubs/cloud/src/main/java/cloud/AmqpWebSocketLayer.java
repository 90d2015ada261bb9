// Stand-in for the cloud side: the server end of AMQP over a websocket (RFC 6455) and of plain HTTPS requests on the AMQP port, as a proton transport layer.
package cloud;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.engine.TransportException;
import org.apache.qpid.proton.engine.impl.TransportInput;
import org.apache.qpid.proton.engine.impl.TransportLayer;
import org.apache.qpid.proton.engine.impl.TransportOutput;
import org.apache.qpid.proton.engine.impl.TransportWrapper;

/**
 * Sits between TLS and SASL. When the first bytes are an HTTP GET with a websocket upgrade, it
 * answers the upgrade and from then on unwraps the client's binary frames and wraps the server's
 * output in binary frames; when they are another HTTP request, it hands each request to the HTTP
 * handler and writes its answer (the IoT hub's HTTPS side); otherwise the bytes pass through as
 * plain AMQP, so one port serves all three.
 */
final class AmqpWebSocketLayer
  implements TransportLayer
{
  AmqpWebSocketLayer(Consumer<String> printer, Function<CloudApi.Request, CloudApi.Response> httpHandler)
  {
    this.printer = printer;
    this.httpHandler = httpHandler;
  }

  @Override
  public TransportWrapper wrap(TransportInput input, TransportOutput output)
  {
    return new Wrapper(input, output);
  }

  private final class Wrapper
    implements TransportWrapper
  {
    Wrapper(TransportInput input, TransportOutput output)
    {
      this.input = input;
      this.output = output;
    }

    // region input (from the client)

    @Override
    public int capacity()
    {
      if (tailClosed) return Transport.END_OF_STREAM;
      if (!in.hasRemaining()) in = grow(in, in.capacity());
      return in.remaining();
    }

    @Override
    public int position()
    {
      return tailClosed ? Transport.END_OF_STREAM : in.position();
    }

    @Override
    public ByteBuffer tail()
    {
      return in;
    }

    @Override
    public void process() throws TransportException
    {
      in.flip();
      try
      {
        parse();
      }
      finally
      {
        in.compact();
      }
      feed();
    }

    @Override
    public void close_tail()
    {
      tailClosed = true;
      feed();
      input.close_tail();
    }

    private void parse()
    {
      if (mode == UNKNOWN)
      {
        if (in.remaining() < 4) return;
        byte[] start = new byte[4];
        in.duplicate().get(start);
        String first = new String(start, StandardCharsets.ISO_8859_1);
        mode = "GET ".equals(first) ? HANDSHAKE : HTTP_METHODS.contains(first) ? HTTP : PLAIN;
      }
      if (mode == PLAIN)
      {
        toInner = grow(toInner, in.remaining());
        toInner.put(in);
        return;
      }
      if (mode == HANDSHAKE && !handshake() && mode != HTTP) return;
      if (mode == HTTP)
      {
        while (httpRequest())
        {
          // every complete request is answered in turn
        }
        return;
      }
      while (frame())
      {
        // every complete frame is taken
      }
    }

    /** Reads the upgrade request once it is whole and queues the 101 answer. */
    private boolean handshake()
    {
      String text = new String(in.array(), in.arrayOffset() + in.position(), in.remaining(), StandardCharsets.ISO_8859_1);
      int end = text.indexOf("\r\n\r\n");
      if (end < 0)
      {
        if (text.length() > 16384) throw new TransportException("websocket upgrade request too long");
        return false;
      }
      String[] lines = text.substring(0, end).split("\r\n");
      if (!text.substring(0, end).toLowerCase(Locale.ROOT).contains("sec-websocket-key"))
      {
        // a plain GET: an HTTPS request to the hub
        mode = HTTP;
        return false;
      }
      in.position(in.position() + end + 4);
      String key = null;
      String protocol = null;
      for (int i = 1; i < lines.length; i++)
      {
        int colon = lines[i].indexOf(':');
        if (colon < 0) continue;
        String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
        String value = lines[i].substring(colon + 1).trim();
        if (name.equals("sec-websocket-key")) key = value;
        else if (name.equals("sec-websocket-protocol")) protocol = value;
      }
      // Only the Sec-WebSocket-Key header is required before the 101 answer; RFC 6455 has a server
      // answer 400 Bad Request when Upgrade, Connection or Sec-WebSocket-Version is missing or
      // wrong, and this stub does not check them.
      if (key == null) throw new TransportException("websocket upgrade without Sec-WebSocket-Key: " + lines[0]);
      printer.accept("websocket upgrade: " + lines[0] + (protocol == null ? "" : " (protocol " + protocol + ")"));
      String answer = "HTTP/1.1 101 Switching Protocols\r\n"
        + "Upgrade: websocket\r\n"
        + "Connection: Upgrade\r\n"
        + "Sec-WebSocket-Accept: " + accept(key) + "\r\n"
        + (protocol == null ? "" : "Sec-WebSocket-Protocol: " + protocol.split(",")[0].trim() + "\r\n")
        + "\r\n";
      queue(answer.getBytes(StandardCharsets.ISO_8859_1));
      mode = WEBSOCKET;
      return true;
    }

    /** Answers one complete HTTP request from the input, or returns false when none is whole yet. */
    private boolean httpRequest()
    {
      String text = new String(in.array(), in.arrayOffset() + in.position(), in.remaining(), StandardCharsets.ISO_8859_1);
      int end = text.indexOf("\r\n\r\n");
      if (end < 0)
      {
        if (text.length() > 65536) throw new TransportException("HTTP request head too long");
        return false;
      }
      String[] lines = text.substring(0, end).split("\r\n");
      String[] requestLine = lines[0].split(" ");
      Map<String, List<String>> headers = new LinkedHashMap<>();
      for (int i = 1; i < lines.length; i++)
      {
        int colon = lines[i].indexOf(':');
        if (colon < 0) continue;
        headers.computeIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
          .add(lines[i].substring(colon + 1).trim());
      }
      CloudApi.Response response;
      int length = 0;
      if (headers.containsKey("transfer-encoding"))
      {
        // Any Transfer-Encoding header gets a 411, while an HTTP/1.1 server must be able to read a
        // chunked body.
        response = CloudApi.Response.error(411, "send the body with a Content-Length");
      }
      else
      {
        length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length").get(0)) : 0;
        if (in.remaining() < end + 4 + length) return false;
        response = null;
      }
      in.position(in.position() + end + 4);
      byte[] body = new byte[length];
      in.get(body);
      if (response == null)
      {
        String target = requestLine.length > 1 ? requestLine[1] : "/";
        int q = target.indexOf('?');
        CloudApi.Request request = new CloudApi.Request(requestLine[0], q < 0 ? target : target.substring(0, q),
          q < 0 ? null : target.substring(q + 1), headers, body, "hub HTTPS on the AMQP port", null);
        try
        {
          response = httpHandler.apply(request);
        }
        catch (RuntimeException e)
        {
          response = CloudApi.Response.error(500, e.toString());
        }
      }
      queue(http(response));
      return true;
    }

    /** Takes one complete frame from the input, or returns false when none is whole yet. */
    private boolean frame()
    {
      int start = in.position();
      if (in.remaining() < 2) return false;
      int b0 = in.get() & 0xff;
      int b1 = in.get() & 0xff;
      long length = b1 & 0x7f;
      if (length == 126)
      {
        if (in.remaining() < 2) { in.position(start); return false; }
        length = in.getShort() & 0xffff;
      }
      else if (length == 127)
      {
        if (in.remaining() < 8) { in.position(start); return false; }
        length = in.getLong();
      }
      // Unmasked client frames are taken like masked ones; RFC 6455 requires a server to close the
      // connection when a client frame is not masked.
      boolean masked = (b1 & 0x80) != 0;
      byte[] mask = new byte[4];
      if (masked)
      {
        if (in.remaining() < 4) { in.position(start); return false; }
        in.get(mask);
      }
      if (length > Integer.MAX_VALUE) throw new TransportException("websocket frame too large");
      if (in.remaining() < length) { in.position(start); return false; }
      byte[] payload = new byte[(int)length];
      in.get(payload);
      if (masked) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];

      // Only the opcode bits are read: the FIN and RSV bits are not checked, and control frames
      // longer than 125 bytes are taken, all of which RFC 6455 treats as a reason to fail the
      // connection.
      switch (b0 & 0x0f)
      {
        // Continuation, text and binary payloads are all appended to the AMQP input as they come,
        // with no fragment tracking and no UTF-8 check on text, which RFC 6455 requires.
        case 0x0: // continuation
        case 0x1: // text
        case 0x2: // binary
          toInner = grow(toInner, payload.length);
          toInner.put(payload);
          break;
        case 0x8: // close: answer it and end the input
          queueFrame(0x8, payload);
          closeReceived = true;
          break;
        case 0x9: // ping
          queueFrame(0xA, payload);
          break;
        // Frames with reserved opcodes are dropped silently here, while RFC 6455 fails the
        // connection on an opcode it does not know.
        default: // pong and others
          break;
      }
      return true;
    }

    /** Hands the unwrapped bytes to the layer inside as far as it takes them. */
    private void feed()
    {
      toInner.flip();
      try
      {
        while (toInner.hasRemaining())
        {
          int capacity = input.capacity();
          if (capacity < 0)
          {
            toInner.position(toInner.limit());
            break;
          }
          if (capacity == 0) break;
          ByteBuffer slice = toInner.duplicate();
          slice.limit(slice.position() + Math.min(capacity, toInner.remaining()));
          input.tail().put(slice);
          toInner.position(slice.position());
          input.process();
        }
      }
      finally
      {
        toInner.compact();
      }
      if (closeReceived && toInner.position() == 0 && !innerTailClosed)
      {
        innerTailClosed = true;
        input.close_tail();
      }
    }

    // endregion

    // region output (to the client)

    @Override
    public int pending()
    {
      if (mode == PLAIN) return output.pending();
      if (mode == WEBSOCKET)
      {
        int n = output.pending();
        if (n > 0)
        {
          // Frames stay small, so that a client with a small websocket buffer takes them.
          ByteBuffer head = output.head().duplicate();
          byte[] data = new byte[Math.min(n, MAX_FRAME_PAYLOAD)];
          head.get(data);
          output.pop(data.length);
          queueFrame(0x2, data);
        }
        if (outBuf.position() > 0) return outBuf.position();
        return n < 0 ? n : 0;
      }
      // Before the first bytes have shown which protocol this is, nothing is written.
      if (outBuf.position() > 0) return outBuf.position();
      int n = output.pending();
      return n < 0 ? n : 0;
    }

    @Override
    public ByteBuffer head()
    {
      if (mode == PLAIN) return output.head();
      return ByteBuffer.wrap(outBuf.array(), 0, outBuf.position()).asReadOnlyBuffer();
    }

    @Override
    public void pop(int bytes)
    {
      if (mode == PLAIN)
      {
        output.pop(bytes);
        return;
      }
      outBuf.flip();
      outBuf.position(bytes);
      outBuf.compact();
    }

    @Override
    public void close_head()
    {
      output.close_head();
    }

    private void queueFrame(int opcode, byte[] payload)
    {
      int header = payload.length < 126 ? 2 : payload.length <= 0xffff ? 4 : 10;
      ByteBuffer frame = ByteBuffer.allocate(header + payload.length);
      frame.put((byte)(0x80 | opcode));
      if (payload.length < 126)
      {
        frame.put((byte)payload.length);
      }
      else if (payload.length <= 0xffff)
      {
        frame.put((byte)126);
        frame.putShort((short)payload.length);
      }
      else
      {
        frame.put((byte)127);
        frame.putLong(payload.length);
      }
      frame.put(payload);
      queue(frame.array());
    }

    private void queue(byte[] bytes)
    {
      outBuf = grow(outBuf, bytes.length);
      outBuf.put(bytes);
    }

    // endregion

    private final TransportInput input;
    private final TransportOutput output;
    private ByteBuffer in = ByteBuffer.allocate(BUFFER);
    private ByteBuffer toInner = ByteBuffer.allocate(BUFFER);
    private ByteBuffer outBuf = ByteBuffer.allocate(BUFFER);
    private int mode = UNKNOWN;
    private boolean tailClosed;
    private boolean closeReceived;
    private boolean innerTailClosed;
  }

  /** The buffer, in write mode, with room for at least more bytes. */
  private static ByteBuffer grow(ByteBuffer buffer, int more)
  {
    if (buffer.remaining() >= more) return buffer;
    ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + more));
    buffer.flip();
    bigger.put(buffer);
    return bigger;
  }

  /** The response as HTTP/1.1 bytes. */
  private static byte[] http(CloudApi.Response response)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ')
      .append(CloudApi.Response.reason(response.status)).append("\r\n");
    response.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
    head.append("Content-Length: ").append(response.body.length).append("\r\n\r\n");
    out.writeBytes(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    out.writeBytes(response.body);
    return out.toByteArray();
  }

  private static String accept(String key)
  {
    try
    {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      return Base64.getEncoder().encodeToString(sha1.digest((key + WS_GUID).getBytes(StandardCharsets.ISO_8859_1)));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
  private static final int BUFFER = 16384;
  private static final int MAX_FRAME_PAYLOAD = 4096;
  private static final int UNKNOWN = 0;
  private static final int PLAIN = 1;
  private static final int HANDSHAKE = 2;
  private static final int WEBSOCKET = 3;
  private static final int HTTP = 4;
  private static final List<String> HTTP_METHODS = List.of("POST", "PUT ", "DELE", "HEAD", "PATC", "OPTI");

  private final Consumer<String> printer;
  private final Function<CloudApi.Request, CloudApi.Response> httpHandler;
}
