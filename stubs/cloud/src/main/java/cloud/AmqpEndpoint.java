// Stand-in for the cloud side: the IoT hub's AMQP 1.0 endpoint on loopback (AMQPS, AMQP over a secure websocket and the hub's HTTPS calls on one port).
package cloud;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Section;
import org.apache.qpid.proton.amqp.transport.AmqpError;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.SaslListener;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.SslDomain;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.engine.impl.TransportInternal;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.reactor.Acceptor;
import org.apache.qpid.proton.reactor.Reactor;
import org.apache.qpid.proton.reactor.ReactorOptions;
import org.apache.qpid.proton.reactor.impl.AcceptorImpl;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small AMQP 1.0 server on 127.0.0.1 for the station's AMQP transport. It speaks TLS with its
 * own certificate (written as PEM for the station's trust store), takes SASL PLAIN (a password or
 * a SAS token, whose form alone is checked), EXTERNAL or ANONYMOUS, and accepts a device's links
 * on /devices/{id}/messages/events (device to cloud) and /devices/{id}/messages/devicebound (cloud
 * to device). It prints every message it receives and answers one that carries a correlation id
 * (or a reply-to), a moment later, with a message of the same correlation id: the last timestamps
 * of the points a last timestamps request names, as far as point values and history records
 * received so far give them, or else a JSON acknowledgement. {@link #sendToDevice} sends a message
 * to a device.
 */
public final class AmqpEndpoint
{
  /** Where the certificate goes when no path is given. */
  public static final File DEFAULT_PEM = new File("target/cloud/amqp-endpoint.pem");

  /** Starts the endpoint on 127.0.0.1:port (0: any free port) with its certificate at DEFAULT_PEM. */
  public static AmqpEndpoint start(int port) throws Exception
  {
    return start(port, DEFAULT_PEM);
  }

  /** Starts the endpoint on 127.0.0.1:port (0: any free port) and writes its certificate to pemFile. */
  public static AmqpEndpoint start(int port, File pemFile) throws Exception
  {
    AmqpEndpoint endpoint = new AmqpEndpoint(pemFile);
    endpoint.open(port);
    return endpoint;
  }

  /**
   * Runs the endpoint alone: arguments [port [pemFile]] (default 5671 and DEFAULT_PEM). Each line
   * typed is sent to the device that connected last, or to a device named as "@deviceId text".
   */
  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 5671;
    File pem = args.length > 1 ? new File(args[1]) : DEFAULT_PEM;
    AmqpEndpoint endpoint = start(port, pem);
    Runtime.getRuntime().addShutdownHook(new Thread(endpoint::stop));
    print("type a line to send it to the device as a cloud-to-device message (\"@deviceId text\" names the device)");
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = console.readLine()) != null)
    {
      if (line.trim().isEmpty()) continue;
      String device = endpoint.lastDevice;
      String body = line;
      if (line.startsWith("@") && line.indexOf(' ') > 1)
      {
        device = line.substring(1, line.indexOf(' '));
        body = line.substring(line.indexOf(' ') + 1);
      }
      if (device == null) print("no device has connected yet");
      else endpoint.sendToDevice(device, body, new HashMap<>());
    }
    // Without a console the endpoint keeps serving until the process ends.
    endpoint.thread.join();
  }

  private AmqpEndpoint(File pemFile)
  {
    this.pemFile = pemFile;
  }

  private void open(int requestedPort) throws Exception
  {
    // A restart in the same program keeps the certificate the station already trusts.
    SSLContext sslContext = AmqpEndpointTls.identity(pemFile, AmqpEndpoint::print).context();
    ReactorOptions options = new ReactorOptions();
    options.setEnableSaslByDefault(false);
    reactor = Proton.reactor(options);
    reactor.setTimeout(500);
    acceptor = reactor.acceptor("127.0.0.1", requestedPort, new ConnectionHandler(sslContext));
    port = ((AcceptorImpl)acceptor).getPortNumber();
    thread = new Thread(this::run, "cloud.amqp.endpoint");
    thread.setDaemon(true);
    thread.start();
    print("listening on amqps://127.0.0.1:" + port + " and wss://127.0.0.1:" + port + "/$iothub/websocket");
    print("certificate (PEM, for the station's trust store): " + pemFile.getAbsolutePath());
  }

  /** Closes every connection and the listening socket. */
  public void stop()
  {
    if (stopping) return;
    stopping = true;
    submit(() -> {
      for (Connection c : new ArrayList<>(connections))
      {
        if (c.getLocalState() != EndpointState.CLOSED) c.close();
      }
      acceptor.close();
      stopDeadline = System.currentTimeMillis() + 1000;
    });
    try
    {
      thread.join(3000);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    print("stopped");
  }

  public int getPort()
  {
    return port;
  }

  public File getCertificateFile()
  {
    return pemFile;
  }

  /** The device whose cloud-to-device link opened last, or null. */
  public String getLastDevice()
  {
    return lastDevice;
  }

  /** Takes each JSON device-to-cloud message (device id, body) after it is printed. */
  /** Whether messages are acknowledged and requests answered (true at first); a silent cloud lets the station's timeouts be tried. */
  public void setReplying(boolean replying) { this.replying = replying; }

  public void setMessageListener(BiConsumer<String, JSONObject> listener)
  {
    this.listener = listener;
  }

  /**
   * Answers plain HTTPS requests that reach this port (the IoT hub's HTTPS side, e.g. its file
   * upload calls, shares the hub's host name with AMQP); without one they are refused.
   */
  public void setHttpHandler(Function<CloudApi.Request, CloudApi.Response> handler)
  {
    this.httpHandler = handler;
  }

  /**
   * Sends a cloud-to-device message to the device's devicebound link.
   *
   * @return false when the device has no open cloud-to-device link
   */
  public boolean sendToDevice(String deviceId, String body, Map<String, Object> applicationProperties)
  {
    if (!deviceLinks.containsKey(deviceId))
    {
      print("cloud-to-device message not sent: device " + deviceId + " has no open devicebound link");
      return false;
    }
    Message message = Proton.message();
    message.setMessageId(UUID.randomUUID().toString());
    message.setAddress(String.format(DEVICEBOUND, deviceId));
    message.setApplicationProperties(new ApplicationProperties(new HashMap<>(applicationProperties == null ? new HashMap<>() : applicationProperties)));
    message.setBody(new Data(new Binary(body.getBytes(StandardCharsets.UTF_8))));
    submit(() -> deliver(deviceId, message, "cloud-to-device message"));
    return true;
  }

  // region reactor thread

  private void run()
  {
    try
    {
      reactor.start();
      while (reactor.process())
      {
        runTasks();
        if (stopDeadline != 0 && System.currentTimeMillis() >= stopDeadline) break;
      }
    }
    catch (Throwable t)
    {
      print("endpoint failure: " + t);
    }
    finally
    {
      try
      {
        reactor.stop();
      }
      catch (Throwable t)
      {
        // already failing
      }
      reactor.free();
    }
  }

  private void submit(Runnable task)
  {
    synchronized (tasks)
    {
      tasks.add(task);
    }
    try
    {
      reactor.wakeup();
    }
    catch (Exception e)
    {
      // the reactor has ended
    }
  }

  private void runTasks()
  {
    List<Runnable> run;
    synchronized (tasks)
    {
      run = new ArrayList<>(tasks);
      tasks.clear();
    }
    for (Runnable task : run)
    {
      try
      {
        task.run();
      }
      catch (Exception e)
      {
        print("task failed: " + e);
      }
    }
  }

  private final class ConnectionHandler extends BaseHandler
  {
    ConnectionHandler(SSLContext sslContext)
    {
      this.sslContext = sslContext;
    }

    @Override
    public void onConnectionBound(Event event)
    {
      // Inside out: SASL, the websocket (or plain AMQP), TLS next to the socket.
      Transport transport = event.getTransport();
      Sasl sasl = transport.sasl();
      sasl.server();
      sasl.setMechanisms("PLAIN", "EXTERNAL", "ANONYMOUS");
      sasl.setListener(new SaslCheck());
      ((TransportInternal)transport).addTransportLayer(new AmqpWebSocketLayer(AmqpEndpoint::print, AmqpEndpoint.this::answerHttp));
      SslDomain domain = Proton.sslDomain();
      domain.init(SslDomain.Mode.SERVER);
      domain.setSslContext(sslContext);
      domain.setPeerAuthentication(SslDomain.VerifyMode.ANONYMOUS_PEER);
      transport.ssl(domain);
      connections.add(event.getConnection());
      print("connection accepted");
    }

    @Override
    public void onConnectionRemoteOpen(Event event)
    {
      if (refused.contains(event.getTransport())) return;
      Connection c = event.getConnection();
      print("connection open: container " + c.getRemoteContainer() + ", host " + c.getRemoteHostname());
      c.setContainer("cloud-stand-in");
      c.open();
    }

    @Override
    public void onSessionRemoteOpen(Event event)
    {
      if (refused.contains(event.getTransport())) return;
      event.getSession().open();
    }

    @Override
    public void onLinkRemoteOpen(Event event)
    {
      if (refused.contains(event.getTransport())) return;
      Link link = event.getLink();
      link.setSource(link.getRemoteSource());
      link.setTarget(link.getRemoteTarget());
      String address = link instanceof Receiver
        ? (link.getRemoteTarget() == null ? null : link.getRemoteTarget().getAddress())
        : (link.getRemoteSource() == null ? null : link.getRemoteSource().getAddress());
      Matcher m = address == null ? null : DEVICE_PATH.matcher(address);
      boolean ok = m != null && m.find() && (link instanceof Receiver ? "events" : "devicebound").equals(m.group(2));
      if (!ok)
      {
        print("link " + link.getName() + " refused: no node " + address);
        link.setCondition(new ErrorCondition(AmqpError.NOT_FOUND, "no node " + address));
        link.open();
        link.close();
        return;
      }
      String deviceId = m.group(1);
      link.attachments().set(DEVICE_KEY, String.class, deviceId);
      link.open();
      if (link instanceof Receiver)
      {
        ((Receiver)link).flow(CREDIT);
      }
      else
      {
        deviceLinks.put(deviceId, (Sender)link);
        lastDevice = deviceId;
      }
      print("device " + deviceId + " opened link " + link.getName() + " on " + address + " " + link.getRemoteProperties());
    }

    @Override
    public void onLinkRemoteClose(Event event)
    {
      Link link = event.getLink();
      forget(link);
      if (link.getLocalState() != EndpointState.CLOSED) link.close();
      print("link " + link.getName() + " closed by the device");
    }

    @Override
    public void onSessionRemoteClose(Event event)
    {
      if (event.getSession().getLocalState() != EndpointState.CLOSED) event.getSession().close();
    }

    @Override
    public void onConnectionRemoteClose(Event event)
    {
      Connection c = event.getConnection();
      if (c.getLocalState() != EndpointState.CLOSED) c.close();
      print("connection closed by the device");
    }

    @Override
    public void onTransportError(Event event)
    {
      ErrorCondition condition = event.getTransport().getCondition();
      print("connection error: " + (condition == null ? "?" : condition.getCondition() + " " + condition.getDescription()));
    }

    @Override
    public void onTransportClosed(Event event)
    {
      refused.remove(event.getTransport());
      Connection c = event.getConnection();
      if (c == null) return;
      connections.remove(c);
      deviceLinks.values().removeIf(s -> s.getSession().getConnection() == c);
    }

    @Override
    public void onDelivery(Event event)
    {
      Delivery delivery = event.getDelivery();
      Link link = delivery.getLink();
      if (link instanceof Sender)
      {
        // the device has taken (or refused) a message sent to it
        if (delivery.remotelySettled() || delivery.getRemoteState() != null)
        {
          print("device " + deviceOf(link) + " answered delivery with " + delivery.getRemoteState());
          delivery.settle();
        }
        return;
      }
      if (!delivery.isReadable() || delivery.isPartial()) return;
      Receiver receiver = (Receiver)link;
      byte[] bytes = new byte[delivery.pending()];
      int read = receiver.recv(bytes, 0, bytes.length);
      receiver.advance();
      Message message = Proton.message();
      message.decode(bytes, 0, read);
      // a silent cloud takes the message but never answers for it
      if (replying)
      {
        delivery.disposition(Accepted.getInstance());
        delivery.settle();
      }
      receiver.flow(1);
      received(deviceOf(link), message);
    }

    private final SSLContext sslContext;
  }

  /** The server's side of SASL: the client's choice, with its credentials' form checked. */
  private final class SaslCheck implements SaslListener
  {
    @Override
    public void onSaslInit(Sasl sasl, Transport transport)
    {
      String[] mechanisms = sasl.getRemoteMechanisms();
      String mechanism = mechanisms.length > 0 ? mechanisms[0] : "";
      byte[] response = new byte[Math.max(0, sasl.pending())];
      if (response.length > 0) sasl.recv(response, 0, response.length);
      String problem = null;
      String who = "";
      switch (mechanism)
      {
        case "PLAIN":
          // [authzid] NUL authcid NUL password
          String[] parts = new String(response, StandardCharsets.UTF_8).split("\0", -1);
          String user = parts.length >= 3 ? parts[1] : "";
          String password = parts.length >= 3 ? parts[2] : "";
          who = " user " + user;
          if (user.isEmpty() || password.isEmpty()) problem = "empty user name or password";
          else if (password.startsWith("SharedAccessSignature")) problem = checkSasToken(password);
          if (problem == null) who += password.startsWith("SharedAccessSignature") ? " with a SAS token (" + sasSummary(password) + ")" : " with a password";
          break;
        case "EXTERNAL":
          who = " (TLS client certificate)";
          break;
        case "ANONYMOUS":
          break;
        default:
          problem = "mechanism not offered";
      }
      if (problem == null)
      {
        print("SASL " + mechanism + who + ": accepted");
        sasl.done(Sasl.SaslOutcome.PN_SASL_OK);
      }
      else
      {
        print("SASL " + mechanism + who + ": refused, " + problem);
        sasl.done(Sasl.SaslOutcome.PN_SASL_AUTH);
        // The outcome goes out, then the connection ends; AMQP frames the client sent on after
        // its SASL init are ignored.
        refused.add(transport);
        submit(transport::close_tail);
      }
    }

    @Override
    public void onSaslMechanisms(Sasl sasl, Transport transport) {}

    @Override
    public void onSaslChallenge(Sasl sasl, Transport transport) {}

    @Override
    public void onSaslResponse(Sasl sasl, Transport transport) {}

    @Override
    public void onSaslOutcome(Sasl sasl, Transport transport) {}
  }

  // endregion

  // region messages

  /** Prints a device-to-cloud message and answers it when it carries a correlation id or reply-to. */
  private void received(String deviceId, Message message)
  {
    Map<String, Object> appProperties = message.getApplicationProperties() == null
      ? new LinkedHashMap<>() : message.getApplicationProperties().getValue();
    byte[] body = bodyBytes(message.getBody());
    String text = new String(body, StandardCharsets.UTF_8);
    StringBuilder sb = new StringBuilder("device-to-cloud message from " + deviceId + ":");
    sb.append("\n    message-id=").append(message.getMessageId())
      .append(" correlation-id=").append(message.getCorrelationId())
      .append(" reply-to=").append(message.getReplyTo())
      .append(" content-type=").append(message.getContentType());
    sb.append("\n    application properties: ").append(appProperties);
    sb.append("\n    body (").append(body.length).append(" bytes): ")
      .append(text.length() > MAX_PRINTED ? text.substring(0, MAX_PRINTED) + " ... (" + (text.length() - MAX_PRINTED) + " more characters)" : text);
    print(sb.toString());

    JSONObject json = parse(text);
    if (json != null) noteSamples(json);
    BiConsumer<String, JSONObject> l = listener;
    if (json != null && l != null)
    {
      try
      {
        l.accept(deviceId, json);
      }
      catch (Exception e)
      {
        print("message listener failed: " + e);
      }
    }

    Object correlationId = message.getCorrelationId();
    if (correlationId == null) correlationId = appProperties.get("CorrelationId");
    if (correlationId == null && message.getReplyTo() != null) correlationId = message.getMessageId();
    if (correlationId == null || !replying) return;

    JSONObject answer = isLastTimestampsRequest(json) ? lastTimestamps(json) : acknowledgement(message, appProperties);
    Message reply = Proton.message();
    reply.setMessageId(UUID.randomUUID().toString());
    reply.setCorrelationId(correlationId);
    reply.setAddress(String.format(DEVICEBOUND, deviceId));
    reply.setContentType("application/json");
    Map<String, Object> replyProperties = new HashMap<>();
    replyProperties.put("CorrelationId", correlationId.toString());
    replyProperties.put("MessageContentType", "application/json");
    if (appProperties.get("ObjectType") != null) replyProperties.put("ObjectType", appProperties.get("ObjectType"));
    reply.setApplicationProperties(new ApplicationProperties(replyProperties));
    reply.setBody(new Data(new Binary(answer.toString().getBytes(StandardCharsets.UTF_8))));
    // A cloud answers once its hub has taken the message, a moment after the hub's acknowledgement.
    CompletableFuture.delayedExecutor(REPLY_DELAY_MILLIS, TimeUnit.MILLISECONDS).execute(() -> submit(() -> deliver(deviceId, reply, "reply " + answer)));
  }

  private CloudApi.Response answerHttp(CloudApi.Request request)
  {
    Function<CloudApi.Request, CloudApi.Response> h = httpHandler;
    if (h == null) return CloudApi.Response.error(404, "this endpoint answers AMQP only");
    return h.apply(request);
  }

  private void deliver(String deviceId, Message message, String what)
  {
    Sender sender = deviceLinks.get(deviceId);
    if (sender == null || sender.getLocalState() != EndpointState.ACTIVE)
    {
      print(what + " not sent: device " + deviceId + " has no open devicebound link");
      return;
    }
    byte[] buffer = new byte[1024 * 1024];
    int length = message.encode(buffer, 0, buffer.length);
    sender.delivery(String.valueOf(++nextTag).getBytes(StandardCharsets.UTF_8));
    sender.send(buffer, 0, length);
    sender.advance();
    print("to device " + deviceId + " (correlation-id " + message.getCorrelationId() + "): " + what
      + (what.startsWith("reply") ? "" : ", application properties " + message.getApplicationProperties().getValue()
      + ", body " + new String(bodyBytes(message.getBody()), StandardCharsets.UTF_8)));
  }

  /**
   * Remembers the latest time of each point in point values ({"HistorySamples":[{ItemName, Time},...]})
   * and history records ({"historyRecords":[{pointId, time},...]}).
   */
  private void noteSamples(JSONObject json)
  {
    note(json.optJSONArray("HistorySamples"), "ItemName", "Time");
    note(json.optJSONArray("historyRecords"), "pointId", "time");
  }

  private void note(JSONArray items, String idKey, String timeKey)
  {
    for (int i = 0; items != null && i < items.length(); i++)
    {
      JSONObject item = items.optJSONObject(i);
      if (item == null || !item.has(idKey) || !item.has(timeKey)) continue;
      lastTimes.put(item.get(idKey).toString(), item.get(timeKey).toString());
    }
  }

  private static boolean isLastTimestampsRequest(JSONObject json)
  {
    JSONObject first = firstMessage(json);
    return first != null && LAST_TIMESTAMPS_REQUEST.equals(first.optString("MessageType"));
  }

  /** The answer to a last timestamps request: known points with their time, unknown ones named in ErrorMessage. */
  private JSONObject lastTimestamps(JSONObject request)
  {
    JSONObject first = firstMessage(request);
    JSONObject body = first.optJSONObject("Body");
    JSONArray ids = body == null ? null : body.optJSONArray("PointIds");
    JSONObject known = new JSONObject();
    List<String> unknown = new ArrayList<>();
    for (int i = 0; ids != null && i < ids.length(); i++)
    {
      String id = ids.get(i).toString();
      String time = lastTimes.get(id);
      if (time == null) unknown.add(id);
      else known.put(id, compactTime(time));
    }
    JSONObject answerBody = new JSONObject();
    answerBody.put("ResponseCode", known.length() == 0 ? NO_TIMESTAMPS : 0);
    answerBody.put("ErrorMessage", unknown.isEmpty() || known.length() == 0 ? JSONObject.NULL : String.join(",", unknown));
    answerBody.put("PointsWithLastKnownTimeStamp", known);
    JSONObject answer = new JSONObject();
    answer.put("MessageType", LAST_TIMESTAMPS_RESPONSE);
    answer.put("MessageVersion", first.optString("MessageVersion", "1"));
    answer.put("Body", answerBody);
    return new JSONObject().put("Messages", new JSONArray().put(answer));
  }

  private static JSONObject acknowledgement(Message message, Map<String, Object> appProperties)
  {
    JSONObject ack = new JSONObject();
    ack.put("Acknowledged", true);
    ack.put("ResponseCode", 0);
    ack.put("MessageId", message.getMessageId() == null ? JSONObject.NULL : message.getMessageId().toString());
    ack.put("ObjectType", appProperties.get("ObjectType") == null ? JSONObject.NULL : appProperties.get("ObjectType").toString());
    return ack;
  }

  private static JSONObject firstMessage(JSONObject json)
  {
    JSONArray messages = json == null ? null : json.optJSONArray("Messages");
    return messages == null ? null : messages.optJSONObject(0);
  }

  /** An ISO time as yyyyMMdd'T'HHmmss.SSS'Z' in UTC, the form the last timestamps answer uses; other text as it is. */
  private static String compactTime(String time)
  {
    try
    {
      return OffsetDateTime.parse(time).withOffsetSameInstant(ZoneOffset.UTC).format(COMPACT_TIME);
    }
    catch (Exception e)
    {
      return time;
    }
  }

  private static JSONObject parse(String text)
  {
    String t = text.trim();
    if (!t.startsWith("{")) return null;
    try
    {
      return new JSONObject(t);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** The body as bytes, unzipped when it is gzip data. */
  private static byte[] bodyBytes(Section body)
  {
    byte[] bytes;
    if (body instanceof Data)
    {
      Binary b = ((Data)body).getValue();
      bytes = Arrays.copyOfRange(b.getArray(), b.getArrayOffset(), b.getArrayOffset() + b.getLength());
    }
    else if (body instanceof AmqpValue)
    {
      bytes = String.valueOf(((AmqpValue)body).getValue()).getBytes(StandardCharsets.UTF_8);
    }
    else
    {
      bytes = new byte[0];
    }
    if (bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b)
    {
      try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes)))
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
      }
      catch (IOException e)
      {
        return bytes;
      }
    }
    return bytes;
  }

  /** "SharedAccessSignature sr=...&sig=...&se=..." with a numeric expiry; null when the form is right. */
  private static String checkSasToken(String token)
  {
    Map<String, String> fields = sasFields(token);
    if (!fields.containsKey("sr") || !fields.containsKey("sig") || !fields.containsKey("se")) return "SAS token lacks sr, sig or se";
    try
    {
      Long.parseLong(fields.get("se"));
    }
    catch (NumberFormatException e)
    {
      return "SAS token expiry se is not a number";
    }
    return null;
  }

  private static String sasSummary(String token)
  {
    Map<String, String> fields = sasFields(token);
    long expiry = Long.parseLong(fields.get("se"));
    boolean expired = expiry * 1000 < System.currentTimeMillis();
    return "sr=" + fields.get("sr") + ", expires " + java.time.Instant.ofEpochSecond(expiry) + (expired ? ", EXPIRED" : "");
  }

  private static Map<String, String> sasFields(String token)
  {
    Map<String, String> fields = new HashMap<>();
    String rest = token.substring("SharedAccessSignature".length()).trim();
    for (String pair : rest.split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0) fields.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
    }
    return fields;
  }

  private static String deviceOf(Link link)
  {
    return link.attachments().get(DEVICE_KEY, String.class);
  }

  private void forget(Link link)
  {
    String deviceId = deviceOf(link);
    if (deviceId != null && link instanceof Sender) deviceLinks.remove(deviceId, link);
  }

  private static void print(String text)
  {
    synchronized (System.out)
    {
      System.out.println("[cloud amqp] " + text);
    }
  }

  // endregion

  private static final Pattern DEVICE_PATH = Pattern.compile("/devices/([^/]+)/messages/(events|devicebound)");
  private static final String DEVICEBOUND = "/devices/%s/messages/devicebound";
  private static final String DEVICE_KEY = "cloud.device";
  private static final String LAST_TIMESTAMPS_REQUEST = "iot.platform.pointhistory.pointslasttimestamp.request";
  private static final String LAST_TIMESTAMPS_RESPONSE = "iot.platform.pointhistory.pointslasttimestamp.response";
  private static final int NO_TIMESTAMPS = 2;
  private volatile boolean replying = true;
  private static final long REPLY_DELAY_MILLIS = 100;
  private static final int CREDIT = 100;
  private static final int MAX_PRINTED = 4000;
  private static final DateTimeFormatter COMPACT_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSS'Z'");

  private final File pemFile;
  private final List<Runnable> tasks = new ArrayList<>();
  private final List<Connection> connections = new ArrayList<>();
  private final Map<String, Sender> deviceLinks = new ConcurrentHashMap<>();
  private final Map<String, String> lastTimes = new ConcurrentHashMap<>();
  private final Set<Transport> refused = new HashSet<>();
  private Reactor reactor;
  private Acceptor acceptor;
  private Thread thread;
  private int port;
  private long nextTag;
  private volatile String lastDevice;
  private volatile BiConsumer<String, JSONObject> listener;
  private volatile Function<CloudApi.Request, CloudApi.Response> httpHandler;
  private volatile boolean stopping;
  private volatile long stopDeadline;
}
