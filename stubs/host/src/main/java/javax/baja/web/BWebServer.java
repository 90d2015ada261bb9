// Stand-in for the host framework (javax.baja.web): the station's web server. Once the station
// has started it serves HTTPS on the loopback address at the web service's port, with the key
// store entry named by the service (or "default"; a self-signed one for localhost is made when
// neither exists), and answers every request with a plain page. serverState is "stopped",
// "started" or "failed".
package javax.baja.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.StationKeyStore;

public class BWebServer
  extends BComponent
{
  public static final Property serverState = newProperty(Flags.READONLY | Flags.TRANSIENT, "stopped", null);

  public String getServerState() { return getString(serverState); }
  public void setServerState(String v) { setString(serverState, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebServer.class);

  public BWebServer() {}

  // region Lifecycle

  @Override
  public void stationStarted() throws Exception
  {
    startServer();
  }

  @Override
  public void stopped() throws Exception
  {
    stopServer();
  }

  private synchronized void startServer()
  {
    if (server != null || !(getParent() instanceof BWebService)) return;
    BWebService service = (BWebService)getParent();
    try
    {
      SSLContext ctx = CoreCryptoManager.get().makeContext("TLS", serverAlias(service), null);
      int port = service.getHttpsPort().getPublicServerPort();
      HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      s.setHttpsConfigurator(new HttpsConfigurator(ctx));
      s.createContext("/", this::handle);
      executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "WebServer"); t.setDaemon(true); return t; });
      s.setExecutor(executor);
      s.start();
      server = s;
      if (port == 0) service.getHttpsPort().setPublicServerPort(s.getAddress().getPort());
      log.info("Web server listening on https://localhost:" + s.getAddress().getPort());
      setServerState("started");
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Web server failed to start", e);
      setServerState("failed");
    }
  }

  private synchronized void stopServer()
  {
    if (server == null) return;
    server.stop(0);
    executor.shutdownNow();
    server = null;
    setServerState("stopped");
  }

  // endregion

  /** The key store alias of the server certificate, made (self-signed, for localhost) when missing. */
  private static String serverAlias(BWebService service) throws Exception
  {
    StationKeyStore ks = StationKeyStore.get();
    String alias = service.getMainCertAliasAndPassword().getAlias();
    if (ks.isKeyEntry(alias)) return alias;
    if (ks.isKeyEntry(DEFAULT_ALIAS)) return DEFAULT_ALIAS;
    if (alias.isEmpty()) alias = DEFAULT_ALIAS;
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    KeyPair kp = gen.generateKeyPair();
    Calendar cal = Calendar.getInstance();
    Date notBefore = cal.getTime();
    cal.add(Calendar.YEAR, 10);
    IX509CertificateEntry entry = CertUtils.generateSelfSignedCert(kp, new NCertificateParameters(
      alias, "CN=localhost", "CN=localhost", notBefore, cal.getTime(), 0, IKeyPurpose.SERVER_CERT,
      new String[] { "localhost" }, new String[] { "127.0.0.1" }, null));
    ks.setKeyEntry(alias, kp.getPrivate(), null, entry.getCertificates());
    ks.save();
    log.info("Made a self-signed web server certificate under alias " + alias);
    return alias;
  }

  /**
   * Every request, whatever its path or method, gets the same fixed page in this stub, unlike the
   * framework's real web server, which serves the station's web interface.
   */
  private void handle(HttpExchange ex) throws IOException
  {
    try (InputStream in = ex.getRequestBody()) { in.readAllBytes(); }
    byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }

  private static final Logger log = Logger.getLogger("web");
  private static final String DEFAULT_ALIAS = "default";
  private static final String PAGE = "<html><head><title>Station</title></head><body><p>Station web server</p></body></html>\n";

  private HttpsServer server;
  private ExecutorService executor;
}
