// Stand-in for the cloud side: the program - starts the AMQP endpoint, the HTTPS API and the tunnel endpoint on loopback and takes console commands.
package cloud;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The cloud stand-in: the IoT hub's AMQP endpoint (which also answers the hub's HTTPS calls), and
 * one HTTPS port for the cloud APIs and the remote tunnel's websocket, all on 127.0.0.1 with the
 * stand-in's own CA. It writes the CA certificate (PEM, for the station's trust store) and
 * target/cloud/endpoints.properties (the ports and host names to give the station), prints every
 * message it gets, and takes commands on its console ({@code help} lists them).
 *
 * Run: {@code java cloud.CloudStandIn [amqpPort [apiPort [dps]]]} (defaults 5671 and 8443; 0 takes
 * a free port; "dps" makes the Forge certificate answer send the station through the DPS
 * registration). Tests: {@link #start(int, int)} with ports 0, the getters, {@link #approve},
 * {@link #command}, {@link #stop}.
 */
public final class CloudStandIn
{
  /** Where the certificate and endpoints file go, relative to the working folder. */
  public static final File DIR = new File("target/cloud");

  public static void main(String[] args) throws Exception
  {
    int amqpPort = args.length > 0 ? Integer.parseInt(args[0]) : 5671;
    int apiPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
    JETTY_LOG.setLevel(Level.WARNING);
    CloudStandIn standIn = start(amqpPort, apiPort);
    if (Arrays.asList(args).contains("dps")) standIn.setForgeDps(true);
    Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    print("type help for the commands");
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = console.readLine()) != null)
    {
      if (line.trim().equals("quit")) break;
      standIn.execute(line.trim());
    }
    if (line == null)
    {
      // Without a console the stand-in keeps serving until the process ends.
      Thread.currentThread().join();
    }
    System.exit(0);
  }

  /** Starts everything on these ports (0: free ports). */
  public static CloudStandIn start(int amqpPort, int apiPort) throws Exception
  {
    CloudStandIn standIn = new CloudStandIn();
    standIn.open(amqpPort, apiPort);
    return standIn;
  }

  private CloudStandIn()
  {
  }

  private void open(int amqpPort, int apiPort) throws Exception
  {
    DIR.mkdirs();
    pemFile = new File(DIR, "cloud-stand-in.pem");
    AmqpEndpointTls tls = AmqpEndpointTls.identity(pemFile, t -> print(t));
    api = new CloudApi(tls, DIR);
    amqp = AmqpEndpoint.start(amqpPort, pemFile);
    tunnel = new TunnelEndpoint();
    server = ApiServer.start(apiPort, tls.context(), api, tunnel);
    api.setHosts(getApiHost(), getHubHost());
    amqp.setHttpHandler(api::answer);
    amqp.setMessageListener(api::noteMessage);

    Properties p = new Properties();
    p.setProperty("amqp.port", String.valueOf(amqp.getPort()));
    p.setProperty("api.port", String.valueOf(server.getPort()));
    p.setProperty("tunnel.port", String.valueOf(server.getPort()));
    p.setProperty("hub.host", getHubHost());
    p.setProperty("api.host", getApiHost());
    p.setProperty("tunnel.url", "wss://" + getApiHost() + TunnelEndpoint.PATH);
    p.setProperty("jwks.url", "https://" + getApiHost() + CloudApi.JWKS_PATH);
    p.setProperty("oauth.url", "https://" + getApiHost() + "/oauth2/token");
    p.setProperty("certificate", pemFile.getAbsolutePath());
    p.setProperty("app.id", caller);
    endpointsFile = new File(DIR, "endpoints.properties");
    try (Writer w = new FileWriter(endpointsFile, StandardCharsets.UTF_8))
    {
      p.store(w, "cloud stand-in endpoints");
    }
    print("API and tunnel on https://" + getApiHost() + " (tunnel wss://" + getApiHost() + TunnelEndpoint.PATH + ")");
    print("IoT hub on " + getHubHost() + " (AMQPS, AMQP over wss, and the hub's HTTPS calls)");
    print("CA certificate for the station's trust store: " + pemFile.getAbsolutePath());
    print("endpoints: " + endpointsFile.getAbsolutePath());
  }

  /** Stops the servers. */
  public void stop()
  {
    if (stopped) return;
    stopped = true;
    tunnel.stop();
    server.stop();
    amqp.stop();
  }

  // region API for tests and the console

  public int getAmqpPort() { return amqp.getPort(); }

  public int getApiPort() { return server.getPort(); }

  /** The tunnel's port: the API's (the station builds the tunnel URL from its registration host). */
  public int getTunnelPort() { return server.getPort(); }

  /** "127.0.0.1:{api port}": the registration host (federated identity, Forge) and the token provider's host. */
  public String getApiHost() { return "127.0.0.1:" + server.getPort(); }

  /** "127.0.0.1:{amqp port}": the IoT hub host name (AMQP, and the hub's file upload calls). */
  public String getHubHost() { return "127.0.0.1:" + amqp.getPort(); }

  /** The PEM file with the stand-in's CA certificate (first) and server certificate. */
  public File getCertificateFile() { return pemFile; }

  public File getEndpointsFile() { return endpointsFile; }

  public AmqpEndpoint getAmqpEndpoint() { return amqp; }

  public CloudApi getApi() { return api; }

  public boolean approve(String code) { return api.approve(code); }

  /** True: the Forge certificate answer sends the station through the DPS registration; false (the default): through the connections call. */
  public void setForgeDps(boolean dps) { api.setForgeDps(dps); }

  public boolean expire(String code) { return api.expire(code); }

  /** How long the certificates signed from now on are valid (365 days at first): to try the renewal of a certificate close to expiry. */
  public void setCertificateHours(long hours) { api.setCertificateHours(hours); }

  /** Opens a local port that leads through the tunnel to the station's port; -1 when no tunnel is connected. */
  public int openTunnel(int stationPort) throws IOException { return tunnel.open(stationPort); }

  /** Sends text to the device as a cloud-to-device message (the last device when null). */
  public boolean send(String device, String text)
  {
    String d = device == null ? amqp.getLastDevice() : device;
    return d != null && amqp.sendToDevice(d, text, new HashMap<>());
  }

  /**
   * Sends a cloud command to the station over the cloud-to-device link, in the form the forge
   * command classes parse. The JSON is the command body ("Command", "CallingIdentity",
   * "CommandParameters" with "CommandPayload" and optional "CloudPlatformHeaders"; objects there
   * are sent as the JSON strings the station expects), plus optional keys taken out of the body:
   * "ObjectType" (default SystemCommand), "ObjectVersion" (default 1), "Token" (sent as the
   * ForgeCommandToken property; "jwt" mints one for the CallingIdentity, see {@link CloudApi#mintToken})
   * and "Device". A SystemCommand without a CommandId gets one.
   *
   * @return the command id, or null when it could not be sent
   */
  public String command(JSONObject command) throws Exception
  {
    JSONObject body = new JSONObject(command.toString());
    String type = (String)body.remove("ObjectType");
    Object version = body.remove("ObjectVersion");
    Object token = body.remove("Token");
    String device = (String)body.remove("Device");
    if (type == null) type = "SystemCommand";
    Map<String, Object> props = new HashMap<>();
    props.put("ObjectType", type);
    props.put("ObjectVersion", version == null ? "1" : version.toString());
    JSONObject params = body.optJSONObject("CommandParameters");
    if (params != null)
    {
      for (String key : new String[] { "CommandPayload", "CloudPlatformHeaders" })
      {
        Object v = params.opt(key);
        if (v instanceof JSONObject || v instanceof org.json.JSONArray) params.put(key, v.toString());
      }
    }
    if ("SystemCommand".equals(type) && !body.has("CommandId")) body.put("CommandId", UUID.randomUUID().toString());
    String d = device == null ? amqp.getLastDevice() : device;
    if (d == null)
    {
      print("command not sent: no device has connected");
      return null;
    }
    if ("jwt".equals(token))
    {
      // the audience the station expects unless its trust mapping names one: the system it was registered as
      String audience = api.getLastSystemId() == null ? d : api.getLastSystemId();
      token = api.mintToken(body.optString("CallingIdentity"), audience, CLOUD_ROLES);
      print("command token: a JWT for " + body.optString("CallingIdentity") + ", audience " + audience + ", roles " + CLOUD_ROLES
        + " (keys at https://" + getApiHost() + CloudApi.JWKS_PATH + ")");
    }
    if (token != null && token != JSONObject.NULL) props.put("ForgeCommandToken", token.toString());
    String id = body.has("CommandId") ? body.get("CommandId").toString() : "(the message id)";
    print("command " + id + " (" + type + "." + props.get("ObjectVersion") + ") to " + d);
    return amqp.sendToDevice(d, body.toString(), props) ? id : null;
  }

  // endregion

  // region console

  private void execute(String line)
  {
    if (line.isEmpty()) return;
    String[] w = line.split("\\s+", 3);
    try
    {
      switch (w[0])
      {
        case "help":
          System.out.println(HELP);
          break;
        case "send":
          if (w.length < 3) { print("send <device|-> <text>"); break; }
          if (!send(w[1].equals("-") ? null : w[1], w[2])) print("not sent: no such device link");
          break;
        case "approve":
          if (w.length < 2) print("approve <code>; waiting: " + api.pendingCodes());
          else approve(w[1]);
          break;
        case "expire":
          if (w.length < 2) print("expire <code>; waiting: " + api.pendingCodes());
          else expire(w[1]);
          break;
        case "silent":
          amqp.setReplying(w.length > 1 && w[1].equals("off"));
          break;
        case "validity":
          if (w.length < 2) print("validity <hours>");
          else setCertificateHours(Long.parseLong(w[1]));
          break;
        case "open":
          openTunnel(w.length > 1 ? Integer.parseInt(w[1]) : 443);
          break;
        case "command":
          command(new JSONObject(line.substring("command".length()).trim()));
          break;
        case "caller":
          caller = w.length > 1 ? w[1] : caller;
          token = w.length > 2 ? w[2] : null;
          print("commands typed with write/read come from " + caller + (token == null ? " without a token" : " with token " + token));
          break;
        case "write":
        case "read":
          shorthand(w[0], line);
          break;
        default:
          print("unknown command " + w[0] + "; type help");
      }
    }
    catch (Exception e)
    {
      print(w[0] + " failed: " + e);
    }
  }

  /** write <pointId> <value> [priority] / read <pointId>: the Cloud point write/read system commands. */
  private void shorthand(String verb, String line) throws Exception
  {
    String[] w = line.split("\\s+");
    if (w.length < (verb.equals("write") ? 3 : 2))
    {
      print(verb.equals("write") ? "write <pointId> <value> [priority]" : "read <pointId>");
      return;
    }
    JSONObject payload = new JSONObject().put("PointId", w[1]);
    if (verb.equals("write"))
    {
      payload.put("Value", value(w[2]));
      if (w.length > 3) payload.put("Priority", Integer.parseInt(w[3]));
    }
    JSONObject command = new JSONObject()
      .put("Command", verb.equals("write") ? "CloudPointWriteCommand" : "CloudPointReadCommand")
      .put("CallingIdentity", caller)
      .put("CommandParameters", new JSONObject().put("CommandPayload", payload));
    if (token != null) command.put("Token", token);
    command(command);
  }

  private static Object value(String text)
  {
    if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
    try
    {
      return Double.valueOf(text);
    }
    catch (NumberFormatException e)
    {
      return text;
    }
  }

  private static void print(String text)
  {
    synchronized (System.out)
    {
      System.out.println("[cloud] " + text);
    }
  }

  // endregion

  private static final Logger JETTY_LOG = Logger.getLogger("org.eclipse.jetty");
  private static final List<String> CLOUD_ROLES = new ArrayList<>(List.of("CloudCustomerAdmin"));
  private static final String HELP = String.join("\n",
    "  help                          this list",
    "  send <device|-> <text>        a cloud-to-device message (- : the device that connected last)",
    "  approve <code>                complete a registration a person completes (federated identity user code,",
    "                                forge registration key, RPK ownership code); without a code: the waiting codes",
    "  expire <code>                 let that registration run out",
    "  silent on|off                 stop (or go on) acknowledging the device's messages and answering its requests",
    "  validity <hours>              how long the certificates signed from now on are valid (365 days at first)",
    "  open [port]                   a local port that leads through the tunnel to the station's port (default 443)",
    "  command <json>                a cloud command over AMQP, e.g.",
    "                                command {\"Command\":\"CloudPointReadCommand\",\"CallingIdentity\":\"app1\",\"Token\":\"jwt\",",
    "                                         \"CommandParameters\":{\"CommandPayload\":{\"PointId\":\"<cloud id>\"}}}",
    "                                keys: ObjectType (default SystemCommand), ObjectVersion (1), Token (text or jwt), Device;",
    "                                Command names: CloudPointReadCommand, CloudPointWriteCommand, CloudMultiPointWriteCommand,",
    "                                CloudPointReadInputsCommand, SubscribePointCommand, SubscribePointsCommand,",
    "                                UnsubscribePointCommand, UnsubscribePointsCommand, or a custom command's name",
    "  caller <appId> [token|jwt]    the calling identity (and token) of write and read",
    "  write <pointId> <value> [priority]   CloudPointWriteCommand",
    "  read <pointId>                CloudPointReadCommand",
    "  quit                          stop");

  private AmqpEndpoint amqp;
  private CloudApi api;
  private TunnelEndpoint tunnel;
  private ApiServer server;
  private File pemFile;
  private File endpointsFile;
  private String caller = "cloud-stand-in";
  private String token;
  private volatile boolean stopped;
}
