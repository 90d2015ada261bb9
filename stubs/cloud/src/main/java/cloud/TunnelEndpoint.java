// Stand-in for the cloud side: the remote tunnel's websocket endpoint (/api/v1/nctunnel/), which opens channels to the station's ports and relays bytes.
package cloud;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.api.WebSocketPingPongListener;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * The cloud end of the station's remote tunnel, for stations that show their client certificate
 * (a websocket upgrade without one is refused). Each message is one binary websocket frame: a
 * type byte, a 4-byte header (the version, or the connection id) and data. The station opens with
 * CLIENT_HELLO (its version and the SHA-256 hash of its web server certificate's public key) and
 * is answered SERVER_HELLO; its pings get pongs. {@link #open} listens on a free local port: each
 * connection made there becomes an OPEN of the station's port (2 bytes, big-endian) with a new
 * connection id, and from then on DATA flows both ways, a closed side sending STATUS FIN; the
 * station answers an OPEN with STATUS OPEN or REFUSED.
 */
final class TunnelEndpoint
{
  /** The servlet that takes the websocket upgrade on the tunnel path. */
  WebSocketServlet servlet()
  {
    return new WebSocketServlet()
    {
      @Override
      public void configure(WebSocketServletFactory factory)
      {
        factory.getPolicy().setIdleTimeout(10 * 60_000L);
        factory.setCreator((request, response) ->
        {
          if (request.getCertificates() == null || request.getCertificates().length == 0)
          {
            // the cloud knows a station's tunnel by the station's client certificate
            print("websocket upgrade on " + request.getRequestPath() + " refused: no client certificate");
            try
            {
              response.sendForbidden("the tunnel needs the station's client certificate");
            }
            catch (IOException e)
            {
              print("refusal not sent: " + e);
            }
            return null;
          }
          print("websocket upgrade on " + request.getRequestPath() + " from " + request.getRemoteAddress()
            + ", client certificate " + request.getCertificates()[0].getSubjectX500Principal().getName());
          return new Tunnel();
        });
      }
    };
  }

  /**
   * Listens on a free local port and pipes each connection made there through the tunnel that
   * connected last, to the station's port remotePort.
   *
   * @return the local port, or -1 when no tunnel is connected
   */
  int open(int remotePort) throws IOException
  {
    Tunnel tunnel = current();
    if (tunnel == null)
    {
      print("open: no tunnel is connected");
      return -1;
    }
    ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    listeners.add(server);
    Thread accept = new Thread(() ->
    {
      while (!server.isClosed())
      {
        try
        {
          Socket local = server.accept();
          Tunnel t = current();
          if (t == null)
          {
            print("no tunnel is connected: local connection closed");
            local.close();
            continue;
          }
          t.openChannel(local, remotePort);
        }
        catch (IOException e)
        {
          // the listener was closed
        }
      }
    }, "cloud.tunnel.listener");
    accept.setDaemon(true);
    accept.start();
    print("open: 127.0.0.1:" + server.getLocalPort() + " now leads through the tunnel to the station's port " + remotePort);
    return server.getLocalPort();
  }

  /** True when a station's tunnel is connected. */
  boolean isConnected()
  {
    return current() != null;
  }

  void stop()
  {
    for (ServerSocket s : listeners)
    {
      try
      {
        s.close();
      }
      catch (IOException e)
      {
        // closing anyway
      }
    }
    listeners.clear();
  }

  private Tunnel current()
  {
    synchronized (tunnels)
    {
      for (int i = tunnels.size() - 1; i >= 0; i--)
      {
        if (tunnels.get(i).isConnected()) return tunnels.get(i);
      }
      return null;
    }
  }

  /** One station's websocket. */
  private final class Tunnel extends WebSocketAdapter implements WebSocketPingPongListener
  {
    @Override
    public void onWebSocketConnect(Session session)
    {
      super.onWebSocketConnect(session);
      synchronized (tunnels)
      {
        tunnels.add(this);
      }
      print("tunnel connected from " + session.getRemoteAddress());
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason)
    {
      super.onWebSocketClose(statusCode, reason);
      synchronized (tunnels)
      {
        tunnels.remove(this);
      }
      for (Channel c : channels.values()) closeQuietly(c.socket);
      channels.clear();
      print("tunnel closed: " + statusCode + " " + reason);
    }

    @Override
    public void onWebSocketError(Throwable cause)
    {
      print("tunnel error: " + cause);
    }

    @Override
    public void onWebSocketText(String message)
    {
      print("tunnel: unexpected text message: " + message);
    }

    @Override
    public void onWebSocketPing(ByteBuffer payload)
    {
      print("tunnel: ping (" + payload.remaining() + " bytes), answered with a pong");
    }

    @Override
    public void onWebSocketPong(ByteBuffer payload)
    {
      print("tunnel: pong");
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len)
    {
      if (len < HEADER_SIZE)
      {
        print("tunnel: message too short (" + len + " bytes)");
        return;
      }
      ByteBuffer buffer = ByteBuffer.wrap(payload, offset, len);
      byte type = buffer.get();
      int header = buffer.getInt();
      byte[] data = new byte[buffer.remaining()];
      buffer.get(data);
      switch (type)
      {
        case CLIENT_HELLO:
          print("tunnel: CLIENT_HELLO, version " + header + ", web server certificate public key SHA-256 " + hex(data));
          send(SERVER_HELLO, CLIENT_VERSION, null);
          break;
        case STATUS:
          status(header, data.length > 0 ? data[0] : -1);
          break;
        case DATA:
          print("tunnel: DATA for channel " + header + ", " + data.length + " bytes");
          Channel c = channels.get(header);
          if (c == null) return;
          try
          {
            c.socket.getOutputStream().write(data);
          }
          catch (IOException e)
          {
            print("tunnel: channel " + header + " local write failed, RESET sent: " + e);
            closeQuietly(c.socket);
            channels.remove(header);
            send(STATUS, header, new byte[] { STATUS_RESET });
          }
          break;
        default:
          print(String.format("tunnel: message of type 0x%02x, header %d, %d bytes", type, header, data.length));
      }
    }

    private void status(int id, byte status)
    {
      print("tunnel: STATUS " + statusName(status) + " for channel " + id);
      Channel c = channels.get(id);
      if (c == null) return;
      if (status == STATUS_FIN)
      {
        // the station's side is done: no more bytes to the local side; closed once both are done
        try
        {
          c.socket.shutdownOutput();
        }
        catch (IOException e)
        {
          // closed below
        }
        c.remoteDone = true;
        if (c.localDone) close(id, c);
      }
      else if (status == STATUS_RESET || status == STATUS_REFUSED)
      {
        close(id, c);
      }
    }

    void openChannel(Socket local, int remotePort)
    {
      int id = nextId.incrementAndGet();
      Channel channel = new Channel(local);
      channels.put(id, channel);
      print("tunnel: local connection from " + local.getRemoteSocketAddress() + " is channel " + id + ": OPEN port " + remotePort);
      send(OPEN, id, new byte[] { (byte)(remotePort >> 8), (byte)remotePort });
      Thread reader = new Thread(() ->
      {
        byte[] buffer = new byte[16384];
        try
        {
          InputStream in = local.getInputStream();
          int n;
          while ((n = in.read(buffer)) > 0)
          {
            byte[] chunk = new byte[n];
            System.arraycopy(buffer, 0, chunk, 0, n);
            send(DATA, id, chunk);
          }
          if (channels.containsKey(id))
          {
            print("tunnel: channel " + id + " local side finished, FIN sent");
            send(STATUS, id, new byte[] { STATUS_FIN });
            channel.localDone = true;
            if (channel.remoteDone) close(id, channel);
          }
        }
        catch (IOException e)
        {
          if (channels.remove(id) != null)
          {
            closeQuietly(local);
            send(STATUS, id, new byte[] { STATUS_RESET });
          }
        }
      }, "cloud.tunnel.channel." + id);
      reader.setDaemon(true);
      reader.start();
    }

    private void close(int id, Channel c)
    {
      channels.remove(id);
      closeQuietly(c.socket);
    }

    private void send(byte type, int header, byte[] data)
    {
      ByteBuffer message = ByteBuffer.allocate(HEADER_SIZE + (data == null ? 0 : data.length));
      message.put(type).putInt(header);
      if (data != null) message.put(data);
      message.flip();
      try
      {
        synchronized (this)
        {
          getRemote().sendBytes(message);
        }
      }
      catch (Exception e)
      {
        print("tunnel: send failed: " + e);
      }
    }

    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
  }

  /** A local connection piped through the tunnel. */
  private static final class Channel
  {
    Channel(Socket socket)
    {
      this.socket = socket;
    }

    final Socket socket;
    volatile boolean localDone;
    volatile boolean remoteDone;
  }

  private static String statusName(byte status)
  {
    switch (status)
    {
      case STATUS_OPEN: return "OPEN";
      case STATUS_FIN: return "FIN";
      case STATUS_RESET: return "RESET";
      case STATUS_REFUSED: return "REFUSED";
      default: return "0x" + Integer.toHexString(status & 0xff);
    }
  }

  private static void closeQuietly(Socket s)
  {
    if (s == null) return;
    try
    {
      s.close();
    }
    catch (IOException e)
    {
      // closing anyway
    }
  }

  private static String hex(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private static void print(String text)
  {
    synchronized (System.out)
    {
      System.out.println("[cloud tunnel] " + text);
    }
  }

  static final String PATH = "/api/v1/nctunnel/";
  private static final byte CLIENT_HELLO = 0x01;
  private static final byte SERVER_HELLO = 0x02;
  private static final byte OPEN = 0x03;
  private static final byte STATUS = 0x04;
  private static final byte DATA = 0x05;
  private static final int CLIENT_VERSION = 0x03;
  private static final byte STATUS_OPEN = 0x01;
  private static final byte STATUS_FIN = 0x02;
  private static final byte STATUS_RESET = 0x03;
  private static final byte STATUS_REFUSED = 0x04;
  private static final int HEADER_SIZE = 5;

  private final List<Tunnel> tunnels = new ArrayList<>();
  private final List<ServerSocket> listeners = new ArrayList<>();
  private final AtomicInteger nextId = new AtomicInteger();
}
