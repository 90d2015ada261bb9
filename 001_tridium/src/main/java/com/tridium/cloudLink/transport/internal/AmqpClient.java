package com.tridium.cloudLink.transport.internal;

import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.crypto.core.io.CoreClientTrustManager;
import com.tridium.crypto.core.io.CoreCryptoManager;

import com.microsoft.azure.proton.transport.proxy.impl.ProxyImpl;
import com.microsoft.azure.proton.transport.ws.impl.WebSocketHandlerImpl;
import com.microsoft.azure.proton.transport.ws.impl.WebSocketImpl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Properties;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.SaslListener;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;
import org.apache.qpid.proton.engine.SslDomain;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.engine.impl.TransportInternal;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.reactor.Reactor;
import org.apache.qpid.proton.reactor.ReactorOptions;
import org.apache.qpid.proton.reactor.Task;

/**
 * AMQP client of the cloud link transport: one TLS connection (AMQPS, or AMQP over a secure
 * websocket), optionally through a web proxy, with one session holding a telemetry sender link
 * (device-to-cloud) and a telemetry receiver link (cloud-to-device). A proton-j reactor drives the
 * connection on its own thread; sends from other threads are handed to that thread.
 *
 * The connection info gives hostName (a host, host:port or URI), id (the device id of the link
 * addresses and the SASL user name), token (a PasswordWrapper: password or SAS token for SASL
 * PLAIN; a StringWrapper: the key store alias of the client certificate for SASL EXTERNAL; none:
 * SASL ANONYMOUS), and optionally clientId (the container id) and sslHostFormatString /
 * wsHostFormatString (how a bare host name becomes a URI). The server is trusted when the
 * station's trust store or the JDK's trusted certificates vouch for it.
 *
 * Callbacks are never made on the reactor thread: connection events, received messages and send
 * results each run on their own thread, so a callback may wait for a send or a reply.
 */
public class AmqpClient implements IAmqpSessionHandler {

  /**
   * @param useWebSockets true for AMQP over a secure websocket (port 443 by default), false for
   *                      AMQPS (port 5671 by default)
   * @param sslProtocol   the TLS protocol, e.g. "TLSv1.2"
   */
  public AmqpClient(boolean useWebSockets, String sslProtocol) {
    this.useWebSockets = useWebSockets;
    this.sslProtocol = sslProtocol;
  }

  /////////////////////////////////////////////////////////////////////////
  // Client
  /////////////////////////////////////////////////////////////////////////

  /**
   * Start connecting. Faults in the connection info or the TLS setup are thrown at once; faults
   * of the connection itself fail the returned future and are also reported to
   * {@link IAmqpCallbacks#onConnectionLost}, so the owner can schedule a retry.
   *
   * @return a future completed when both links are open
   */
  public CompletableFuture<Void> connect(IAmqpCallbacks callbacks, Map<String, IValueWrapper<?>> connectionInfo)
      throws IOException, GeneralSecurityException {
    if (reactor != null) {
      throw new IllegalStateException("AMQP client " + this + " has already been connected");
    }
    this.callbacks = callbacks;
    this.connectionInfo = connectionInfo;

    deviceId = getInfoString("id");
    if (deviceId == null || deviceId.isEmpty()) {
      throw new IOException("AMQP connection info has no device id");
    }
    final String hostName = getInfoString("hostName");
    if (hostName == null || hostName.isEmpty()) {
      throw new IOException("AMQP connection info has no host name");
    }
    final String clientId = getInfoString("clientId");
    containerId = (clientId == null || clientId.isEmpty()) ? deviceId : clientId;

    final URI uri = makeUri(hostName);
    host = uri.getHost();
    if (host == null) {
      throw new IOException("AMQP host name has no host: " + hostName);
    }
    port = uri.getPort() >= 0 ? uri.getPort() : (useWebSockets ? WSS_PORT : AMQPS_PORT);
    webSocketPath = (uri.getRawPath() == null || uri.getRawPath().isEmpty()) ? DEFAULT_WS_PATH : uri.getRawPath();
    webSocketQuery = uri.getRawQuery() == null ? "" : uri.getRawQuery();

    final IValueWrapper<?> token = connectionInfo.get("token");
    if (token instanceof PasswordWrapper) {
      password = AccessController.doPrivileged((PrivilegedAction<String>) () -> PasswordWrapper.getPasswordValue(token));
    }
    else if (token != null) {
      certAlias = StringWrapper.getString(token);
      if (certAlias != null && CoreCryptoManager.get().getKeyStore().getCertificate(certAlias) == null) {
        throw new GeneralSecurityException("No client certificate in the key store under alias " + certAlias);
      }
    }

    final X509TrustManager trustManager = CoreClientTrustManager.make(CoreCryptoManager.get(), () -> null);
    sslContext = CoreCryptoManager.get().makeContext(sslProtocol, certAlias, new X509TrustManager[] { trustManager });
    proxy = findProxy();

    final ReactorOptions options = new ReactorOptions();
    if (useWebSockets) {
      // The websocket layer frames whatever output the transport has ready at once, and takes at
      // most one frame's worth (4 KiB by default): keep the transport's output chunks that small.
      options.setMaxFrameSize(WS_MAX_FRAME_SIZE);
    }
    reactor = Proton.reactor(options);
    reactor.setTimeout(SELECT_TIMEOUT_MS);
    if (proxy != null) {
      log.fine(() -> "AMQP client " + this + " connects through proxy " + proxy);
      reactor.connectionToHost(proxy.getHostString(), proxy.getPort(), connectionHandler);
    }
    else {
      reactor.connectionToHost(host, port, connectionHandler);
    }
    reactorThread = new Thread(this::run, "cloudLink.transport.amqp.client");
    reactorThread.setDaemon(true);
    reactorThread.start();
    return connectFuture;
  }

  /**
   * Close the connection. No callback follows; a connect still in progress fails.
   */
  public void disconnect() {
    if (closing) {
      return;
    }
    closing = true;
    connected = false;
    if (!connectFuture.isDone()) {
      connectFuture.completeExceptionally(new IOException("AMQP client disconnected"));
    }
    if (reactorThread == null) {
      // connect failed before the reactor ran, or was never called
      if (reactor != null) {
        reactor.free();
      }
      shutdownExecutors();
      return;
    }
    final Runnable close = () -> {
      cancelConnectTimer();
      closeEndpoints();
      stopDeadline = System.currentTimeMillis() + CLOSE_WAIT_MS;
    };
    if (Thread.currentThread() == reactorThread) {
      close.run();
      return;
    }
    if (submit(close)) {
      try {
        reactorThread.join(CLOSE_WAIT_MS + SELECT_TIMEOUT_MS);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public boolean isConnected() {
    return connected && !closing;
  }

  /**
   * Send a message on the device-to-cloud link.
   *
   * @return a future completed with the delivery once the remote has settled it
   */
  public CompletableFuture<Delivery> send(AmqpMessage message) {
    final CompletableFuture<Delivery> result = new CompletableFuture<>();
    if (!isConnected()) {
      result.completeExceptionally(new IOException("AMQP client not connected"));
      return result;
    }
    final Runnable task = () -> {
      if (!isConnected()) {
        dispatch(completions, () -> result.completeExceptionally(new IOException("AMQP client not connected")));
        return;
      }
      senderHandler.sendMessage(message.getMessage()).whenComplete((delivery, err) -> dispatch(completions, () -> {
        if (err != null) {
          result.completeExceptionally(err);
        }
        else {
          result.complete(delivery);
        }
      }));
    };
    if (Thread.currentThread() == reactorThread) {
      task.run();
    }
    else if (!submit(task)) {
      result.completeExceptionally(new IOException("AMQP client closed"));
    }
    return result;
  }

  /**
   * @return the connection info the client was connected with
   */
  public Map<String, IValueWrapper<?>> getConnectionInfo() {
    return connectionInfo;
  }

  @Override
  public String toString() {
    return "AmqpClient[" + deviceId + '@' + host + ':' + port + (useWebSockets ? " ws" : "") + ']';
  }

  /////////////////////////////////////////////////////////////////////////
  // IAmqpSessionHandler
  /////////////////////////////////////////////////////////////////////////

  @Override
  public void linkOpened(BaseHandler opened) {
    if (opened == senderHandler) {
      senderOpen = true;
    }
    else if (opened == receiverHandler) {
      receiverOpen = true;
    }
    if (senderOpen && receiverOpen && !connected && !closing && !lost) {
      connected = true;
      cancelConnectTimer();
      log.fine(() -> "AMQP client " + this + " connected");
      dispatch(events, () -> connectFuture.complete(null));
    }
  }

  @Override
  public void linkLost(ErrorCondition condition, BaseHandler lostLink) {
    connectionLost(new IOException("AMQP link closed by the remote" + describe(condition)));
  }

  @Override
  public void close() {
    if (session != null && session.getLocalState() != EndpointState.CLOSED) {
      session.close();
    }
  }

  @Override
  public AmqpClient getClient() {
    return this;
  }

  /////////////////////////////////////////////////////////////////////////
  // Reactor thread
  /////////////////////////////////////////////////////////////////////////

  /**
   * Hand a received message to the callbacks; called by the receiver link handler.
   */
  void messageReceived(Message message, Delivery delivery) {
    // Received messages always carry properties and application properties, so their message id
    // and metadata can be read without a null check.
    if (message.getProperties() == null) {
      message.setProperties(new Properties());
    }
    if (message.getApplicationProperties() == null) {
      message.setApplicationProperties(new ApplicationProperties(new HashMap<>()));
    }
    final AmqpMessage received = new AmqpMessage(message, delivery);
    dispatch(messages, () -> callbacks.onMessageReceived(received, null));
  }

  private void run() {
    try {
      reactor.start();
      while (reactor.process()) {
        runTasks();
        if (stopDeadline != 0 && System.currentTimeMillis() >= stopDeadline) {
          break;
        }
      }
    }
    catch (Throwable t) {
      log.log(Level.FINE, "AMQP client " + this + " reactor failure", t);
      connectionLost(t);
    }
    finally {
      // Tasks that arrive from now on are refused; those already queued only fail their futures,
      // since the client is no longer connected.
      synchronized (tasks) {
        finished = true;
      }
      connected = false;
      runTasks();
      try {
        closeHandlers();
        reactor.stop();
      }
      catch (Throwable t) {
        log.log(Level.FINEST, "AMQP client " + this + " reactor stop", t);
      }
      reactor.free();
      shutdownExecutors();
      log.fine(() -> "AMQP client " + this + " stopped");
    }
  }

  private boolean submit(Runnable task) {
    synchronized (tasks) {
      if (finished) {
        return false;
      }
      tasks.add(task);
    }
    try {
      reactor.wakeup();
    }
    catch (Exception e) {
      log.log(Level.FINEST, "AMQP client " + this + " wakeup", e);
    }
    return true;
  }

  private void runTasks() {
    final List<Runnable> run;
    synchronized (tasks) {
      if (tasks.isEmpty()) {
        return;
      }
      run = new ArrayList<>(tasks);
      tasks.clear();
    }
    for (final Runnable task : run) {
      try {
        task.run();
      }
      catch (Exception e) {
        log.log(Level.INFO, "AMQP client " + this + " task failed: " + e, log.isLoggable(Level.FINE) ? e : null);
      }
    }
  }

  /**
   * The connection failed or was lost: report it once (unless closing), close what is left and
   * stop the reactor shortly.
   */
  private void connectionLost(Throwable err) {
    if (lost || closing) {
      return;
    }
    lost = true;
    connected = false;
    cancelConnectTimer();
    try {
      closeEndpoints();
    }
    catch (RuntimeException e) {
      log.log(Level.FINEST, "AMQP client " + this + " close after loss", e);
    }
    stopDeadline = System.currentTimeMillis() + CLOSE_WAIT_MS;
    final boolean connecting = !connectFuture.isDone();
    log.fine(() -> "AMQP client " + this + " lost connection: " + err);
    dispatch(events, () -> {
      try {
        callbacks.onConnectionLost(this, err);
      }
      finally {
        if (connecting) {
          connectFuture.completeExceptionally(err);
        }
      }
    });
  }

  private void closeEndpoints() {
    closeHandlers();
    if (session != null && session.getLocalState() == EndpointState.ACTIVE) {
      session.close();
    }
    if (connection != null && connection.getLocalState() == EndpointState.ACTIVE) {
      connection.close();
    }
  }

  private void closeHandlers() {
    // Closing the sender fails the sends still waiting for their acknowledgement.
    if (senderHandler != null) {
      senderHandler.close();
    }
    if (receiverHandler != null) {
      receiverHandler.close();
    }
  }

  private void cancelConnectTimer() {
    if (connectTimer != null) {
      connectTimer.cancel();
      connectTimer = null;
    }
  }

  /**
   * Engine events of the connection, its session and its transport.
   */
  private final class ConnectionHandler extends BaseHandler {
    @Override
    public void onConnectionInit(Event event) {
      connection = event.getConnection();
      connection.setHostname(host);
      connection.setContainer(containerId);
      connection.open();
      session = connection.session();
      session.open();

      final String linkId = UUID.randomUUID().toString();
      final Sender sender = session.sender(AmqpTelemetrySenderLinkHandler.getTag(deviceId, linkId));
      senderHandler = new AmqpTelemetrySenderLinkHandler(sender, linkId, AmqpClient.this);
      final Receiver receiver = session.receiver(AmqpTelemetryReceiverLinkHandler.getTag(deviceId, linkId));
      receiverHandler = new AmqpTelemetryReceiverLinkHandler(receiver, linkId, AmqpClient.this);

      connectTimer = event.getReactor().schedule(CONNECT_TIMEOUT_MS, new BaseHandler() {
        @Override
        public void onTimerTask(Event timerEvent) {
          if (connectTimer != null && !connected) {
            connectTimer = null;
            connectionLost(new TimeoutException("AMQP connection to " + host + ':' + port + " not open after " + CONNECT_TIMEOUT_MS + " ms"));
          }
        }
      });
    }

    @Override
    public void onConnectionBound(Event event) {
      // Layers are added inside out: SASL, then the websocket, then TLS, then the proxy tunnel
      // next to the socket.
      final Transport transport = event.getTransport();
      transport.setIdleTimeout(IDLE_TIMEOUT_MS);
      final Sasl sasl = transport.sasl();
      sasl.client();
      if (password != null) {
        sasl.plain(deviceId, password);
      }
      else if (certAlias != null) {
        sasl.setMechanisms("EXTERNAL");
      }
      else {
        sasl.setMechanisms("ANONYMOUS");
      }
      sasl.setListener(new SaslListener() {
        @Override
        public void onSaslMechanisms(Sasl s, Transport t) {
        }

        @Override
        public void onSaslInit(Sasl s, Transport t) {
        }

        @Override
        public void onSaslChallenge(Sasl s, Transport t) {
        }

        @Override
        public void onSaslResponse(Sasl s, Transport t) {
        }

        @Override
        public void onSaslOutcome(Sasl s, Transport t) {
          // Anything but success ends the connection, whatever frames were already sent after it.
          if (s.getOutcome() != Sasl.SaslOutcome.PN_SASL_OK) {
            connectionLost(new IOException("AMQP SASL authentication failed: " + s.getOutcome()));
          }
        }
      });

      if (useWebSockets) {
        final WebSocketImpl webSocket = new WebSocketImpl();
        webSocket.configure(host, webSocketPath, webSocketQuery, port, WS_PROTOCOL, new HashMap<>(), new WebSocketHandlerImpl());
        ((TransportInternal) transport).addTransportLayer(webSocket);
      }

      final SslDomain domain = Proton.sslDomain();
      domain.init(SslDomain.Mode.CLIENT);
      domain.setSslContext(sslContext);
      domain.setPeerAuthentication(SslDomain.VerifyMode.VERIFY_PEER_NAME);
      transport.ssl(domain, Proton.sslPeerDetails(host, port));

      if (proxy != null) {
        final ProxyImpl proxyLayer = new ProxyImpl();
        proxyLayer.configure((useWebSockets ? "wss://" : "amqps://") + host + ':' + port, null, new ProxyHandler(), transport);
        ((TransportInternal) transport).addTransportLayer(proxyLayer);
      }
    }

    @Override
    public void onConnectionRemoteOpen(Event event) {
      log.finest(event.toString());
    }

    @Override
    public void onConnectionRemoteClose(Event event) {
      log.finest(event.toString());
      connectionLost(new IOException("AMQP connection closed by the remote" + describe(event.getConnection().getRemoteCondition())));
      if (event.getConnection().getLocalState() != EndpointState.CLOSED) {
        event.getConnection().close();
      }
    }

    @Override
    public void onSessionRemoteClose(Event event) {
      log.finest(event.toString());
      connectionLost(new IOException("AMQP session closed by the remote" + describe(event.getSession().getRemoteCondition())));
    }

    @Override
    public void onTransportError(Event event) {
      log.finest(event.toString());
      connectionLost(new IOException("AMQP transport error" + describe(event.getTransport().getCondition())));
    }

    @Override
    public void onTransportClosed(Event event) {
      log.finest(event.toString());
      connectionLost(new IOException("AMQP connection closed"));
      // Nothing is left to wait for once the transport has closed.
      stopDeadline = System.currentTimeMillis();
    }
  }

  /////////////////////////////////////////////////////////////////////////
  // Support
  /////////////////////////////////////////////////////////////////////////

  private String getInfoString(String key) {
    final IValueWrapper<?> value = connectionInfo.get(key);
    return value == null ? null : StringWrapper.getString(value);
  }

  /**
   * A host name with a scheme is taken as it is; a bare one goes through the connection info's
   * format string, e.g. "hub.example" gives "wss://hub.example/$iothub/websocket".
   */
  private URI makeUri(String hostName) throws IOException {
    String text = hostName;
    if (!hostName.contains("://")) {
      final String format = getInfoString(useWebSockets ? "wsHostFormatString" : "sslHostFormatString");
      text = String.format(format == null || format.isEmpty() ? (useWebSockets ? DEFAULT_WS_FORMAT : DEFAULT_SSL_FORMAT) : format, hostName);
    }
    try {
      return new URI(text);
    }
    catch (URISyntaxException e) {
      throw new IOException("Invalid AMQP host name " + hostName, e);
    }
  }

  /**
   * The HTTP proxy the JVM's proxy selector gives for the host, or null for a direct connection.
   */
  private InetSocketAddress findProxy() {
    try {
      final ProxySelector selector = ProxySelector.getDefault();
      if (selector == null) {
        return null;
      }
      for (final java.net.Proxy candidate : selector.select(new URI("https", null, host, port, null, null, null))) {
        if (candidate.type() == java.net.Proxy.Type.HTTP && candidate.address() instanceof InetSocketAddress) {
          return (InetSocketAddress) candidate.address();
        }
      }
    }
    catch (Exception e) {
      log.log(Level.FINE, "AMQP client " + this + " proxy lookup failed", e);
    }
    return null;
  }

  private static String describe(ErrorCondition condition) {
    if (condition == null || condition.getCondition() == null) {
      return "";
    }
    return ": " + condition.getCondition() + (condition.getDescription() == null ? "" : " " + condition.getDescription());
  }

  private void dispatch(ExecutorService executor, Runnable task) {
    final Runnable guarded = () -> {
      try {
        task.run();
      }
      catch (Exception e) {
        log.log(Level.WARNING, "AMQP client " + this + " callback failed: " + e, log.isLoggable(Level.FINE) ? e : null);
      }
    };
    try {
      executor.execute(guarded);
    }
    catch (RejectedExecutionException e) {
      guarded.run();
    }
  }

  private void shutdownExecutors() {
    events.shutdown();
    messages.shutdown();
    completions.shutdown();
  }

  private static ExecutorService newExecutor(String name) {
    return Executors.newSingleThreadExecutor(r -> {
      final Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  /////////////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////////////

  private final boolean useWebSockets;
  private final String sslProtocol;
  private final CompletableFuture<Void> connectFuture = new CompletableFuture<>();
  private final ConnectionHandler connectionHandler = new ConnectionHandler();
  private final List<Runnable> tasks = new ArrayList<>();
  // connection events, received messages and send results each keep their order on their thread
  private final ExecutorService events = newExecutor("cloudLink.transport.amqp.client.events");
  private final ExecutorService messages = newExecutor("cloudLink.transport.amqp.client.messages");
  private final ExecutorService completions = newExecutor("cloudLink.transport.amqp.client.sends");

  private IAmqpCallbacks callbacks;
  private Map<String, IValueWrapper<?>> connectionInfo;
  private String deviceId;
  private String containerId;
  private String host;
  private int port;
  private String webSocketPath;
  private String webSocketQuery;
  private String password;
  private String certAlias;
  private SSLContext sslContext;
  private InetSocketAddress proxy;

  private Reactor reactor;
  private Thread reactorThread;
  private Connection connection;
  private Session session;
  private AmqpTelemetrySenderLinkHandler senderHandler;
  private AmqpTelemetryReceiverLinkHandler receiverHandler;
  private Task connectTimer;
  private boolean senderOpen;
  private boolean receiverOpen;
  private boolean lost;
  private boolean finished;
  private volatile boolean connected;
  private volatile boolean closing;
  private volatile long stopDeadline;

  private static final int AMQPS_PORT = 5671;
  private static final int WSS_PORT = 443;
  private static final String DEFAULT_SSL_FORMAT = "amqps://%s";
  private static final String DEFAULT_WS_FORMAT = "wss://%s/$iothub/websocket";
  private static final String DEFAULT_WS_PATH = "/$iothub/websocket";
  private static final String WS_PROTOCOL = "AMQPWSB10";
  private static final int WS_MAX_FRAME_SIZE = 4096;
  private static final int CONNECT_TIMEOUT_MS = 60_000;
  private static final int IDLE_TIMEOUT_MS = 240_000;
  private static final int CLOSE_WAIT_MS = 2_000;
  private static final int SELECT_TIMEOUT_MS = 500;
  private static final Logger log = Logger.getLogger("cloudLink.transport.amqp.client");
}
