/*
 * Connects the station to a remote tunnel endpoint by running a NiagaraRemoteClient over a TLS
 * websocket, and follows the station web server so the tunnel comes up when the server starts and
 * goes down when it stops or fails. On start, a link copies the web server's serverState into the
 * transient webServerState slot, and fwChanged turns each change into connect or disconnect.
 * connect reads connection info from the authenticator, builds the SSL, HTTP and websocket
 * clients, and returns a future that the StatusCallback methods complete. Failed or empty attempts
 * schedule another connect after the retry interval, and disconnect cancels that retry. The fields
 * client, clientConnectFuture and reconnectFuture are shared by connect, disconnect and the
 * callbacks.
 */
package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.util.BCompressionMode;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.crypto.core.cert.DefaultExemptionApprover;
import com.tridium.crypto.core.io.CoreClientTrustManager;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.niagararemoteclient.NiagaraRemoteClient;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.BCertificateAliasAndPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServer;
import javax.baja.web.BWebService;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * The inherited messageRetries, compression, messageThrottlingLimit and defaultMessageTimeout
 * slots are overridden here with hidden defaults. Those defaults are 2 retries (range 0 to 10), no
 * compression, a throttling limit of 0, and a 60000 ms timeout (range 1000 to 300000 ms).
 * webServerState is transient, so the copied server state is not saved with the station.
 */
@NiagaraType
@NiagaraProperties
({
  @NiagaraProperty
  (
    name = "messageRetries",
    type = "int",
    defaultValue = "DEFAULT_MESSAGE_RETRIES",
    facets = {
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.MAX", value = "MAX_MESSAGE_RETRIES"),
    },
    flags = Flags.HIDDEN,
    override = true
  ),
  @NiagaraProperty
  (
    name = "compression",
    type = "BCompressionMode",
    defaultValue = "BCompressionMode.none",
    flags = Flags.HIDDEN,
    override = true
  ),
  @NiagaraProperty
  (
    name = "messageThrottlingLimit",
    type = "int",
    defaultValue = "0",
    facets = {
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE"),
    },
    flags = Flags.HIDDEN,
    override = true
  ),
  @NiagaraProperty
  (
    name = "defaultMessageTimeout",
    type = "BRelTime",
    defaultValue = "BRelTime.make(DEFAULT_MESSAGE_TIMEOUT)",
    facets = {
      @Facet(name = "BFacets.MIN", value = "BRelTime.make(MIN_MESSAGE_TIMEOUT)"),
      @Facet(name = "BFacets.MAX", value = "BRelTime.make(MAX_MESSAGE_TIMEOUT)"),
    },
    flags = Flags.HIDDEN,
    override = true
  ),
  @NiagaraProperty
  (
    name = "webServerState",
    type = "String",
    defaultValue = "",
    flags = Flags.TRANSIENT | Flags.HIDDEN
  )
})
public class BNiagaraRemoteTransport extends BAbstractConnectedTransport implements NiagaraRemoteClient.StatusCallback
{
  /*-
  class BNiagaraRemoteTransport
  {
    properties
    {
      messageRetries: int
        default {= BNiagaraRemoteTransport.DEFAULT_MESSAGE_RETRIES }
        flags { hidden, override }
      compression: BCompressionMode
        default {= BCompressionMode.none }
        flags { hidden, override }
      messageThrottlingLimit: int
        default {= 0 }
        flags { hidden, override }
      defaultMessageTimeout: BRelTime
        default {= BRelTime.make(BNiagaraRemoteTransport.DEFAULT_MESSAGE_TIMEOUT) }
        flags { hidden, override }
      webServerState: String
        default {= "" }
        flags { transient, hidden }
    }
    actions
    {
    }
    topics
    {
    }
  }
  -*/
  //region Property "messageRetries"

  /**
   * Slot for the {@code messageRetries} property.
   */
  public static final Property messageRetries = newProperty(Flags.HIDDEN, 2,
    BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.MAX, 10)));

  //endregion Property "messageRetries"

  //region Property "compression"

  /**
   * Slot for the {@code compression} property.
   */
  public static final Property compression = newProperty(Flags.HIDDEN, BCompressionMode.none, null);

  //endregion Property "compression"

  //region Property "messageThrottlingLimit"

  /**
   * Slot for the {@code messageThrottlingLimit} property.
   */
  public static final Property messageThrottlingLimit = newProperty(Flags.HIDDEN, 0,
    BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.MAX, Integer.MAX_VALUE)));

  //endregion Property "messageThrottlingLimit"

  //region Property "defaultMessageTimeout"

  /**
   * Slot for the {@code defaultMessageTimeout} property.
   */
  public static final Property defaultMessageTimeout = newProperty(Flags.HIDDEN, BRelTime.make(60000L),
    BFacets.make(BFacets.make(BFacets.MIN, BRelTime.make(1000L)), BFacets.make(BFacets.MAX, BRelTime.make(300000L))));

  //endregion Property "defaultMessageTimeout"

  //region Property "webServerState"

  /**
   * Slot for the {@code webServerState} property.
   * @see #getWebServerState
   * @see #setWebServerState
   */
  public static final Property webServerState = newProperty(Flags.TRANSIENT | Flags.HIDDEN, "", null);

  /**
   * Get the {@code webServerState} property.
   * @see #webServerState
   */
  public String getWebServerState() { return getString(webServerState); }

  /**
   * Set the {@code webServerState} property.
   * @see #webServerState
   */
  public void setWebServerState(String v) { setString(webServerState, v, null); }

  //endregion Property "webServerState"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraRemoteTransport.class);

  //endregion Type

  //region Service Types

  public Type[] getServiceTypes() { return new Type[]{ TYPE }; }

  //endregion Service Types

  @Override
  protected void fwStarted()
  {
    // Base startup runs first; the web service lookup below assumes a BWebService is registered,
    // since its result is cast and used without a null check.
    super.fwStarted();
    BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
    BWebServer webServer = webService.getWebServer();
    // The link pushes every change of the web server's serverState into webServerState, which is
    // what drives fwChanged below.
    BLink link = new BLink(webServer, BWebServer.serverState, webServerState);
    // The link is added with TRANSIENT and HIDDEN, so it is not persisted and is added again on
    // each start.
    add(WEBSERVER_STATE_LINK, link, Flags.TRANSIENT | Flags.HIDDEN);
  }

  @Override
  protected void fwChanged(Property prop)
  {
    super.fwChanged(prop);

    // Changes are ignored until both this component is running and the station has finished
    // starting, so no connect or disconnect happens during startup.
    if (!isRunning() || !Sys.isStationStarted()) { return; }
    if (webServerState.equals(prop))
    {
      // For example, "stopped" or "failed" while connected calls disconnect. "started" while not
      // disabled and not connected calls connect. Any other value, or "started" while already
      // connected, does nothing.
      if (("stopped".equals(getWebServerState()) || "failed".equals(getWebServerState())) && isConnected()) { disconnect(); }
      else if ("started".equals(getWebServerState()) && !getStatus().isDisabled() && !isConnected()) { connect(); }
    }
  }

  @Override
  protected Logger getLogger() { return log; }

  @Override
  public boolean isConnected() { return client != null && client.isRunning(); }

  @Override
  public CompletableFuture<?> connect()
  {
    // Both early exits return a future already completed with false and, unlike the failures
    // below, schedule no retry.
    if (!isOperational())
    {
      log.config("CloudLink Niagara Remote transport is not operational - see status, aborting connect.");
      return CompletableFuture.completedFuture(false);
    }
    if (authenticator == null)
    {
      log.config("CloudLink Niagara Remote transport unable to connect - authenticator not set.");
      return CompletableFuture.completedFuture(false);
    }

    // Run the connect code in a privileged block.
    try
    {
      // The whole connect runs as a privileged action. Any checked exception that escapes it
      // arrives wrapped in PrivilegedActionException and is returned as a failed future further
      // down.
      return AccessController.doPrivileged((PrivilegedExceptionAction<CompletableFuture<?>>)()->{
        try
        {
          setStatusMessage(lex.getText("transport.connecting"));
          // A leftover client is stopped and dropped before a new one is built, so at most one
          // client is referenced.
          if (client != null)
          {
            log.config("Connect called while CloudLink Niagara Remote client is not null, this should never happen.");
            client.stop();
            client = null;
          }

          // A pending future from an earlier attempt is failed with "reconnecting", so callers
          // waiting on it are released rather than left hanging.
          if (clientConnectFuture != null)
          {
            clientConnectFuture.completeExceptionally(new Exception("reconnecting"));
            clientConnectFuture = null;
          }

          // get the token and other connection info and validate
          Map<String, IValueWrapper<?>> connectionInfo = authenticator.getConnectionInfo(getConnectionInfoName());
          // With no connection info, a retry is always scheduled after getConnectRetryInterval and
          // the caller gets false; the transport keeps polling until info is available.
          if (connectionInfo.isEmpty())
          {
            setStatusMessage(lex.getText("transport.noConnectionInfo"));
            // Always try again
            reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
            return CompletableFuture.completedFuture(false);
          }

          log.info("Connecting Niagara Remote");
          setStatusMessage(lex.getText("transport.connecting"));

          // make the websocket client
          Map<String, String> headers = null;
          X509Certificate webServiceCertificate = getWebServiceCertificate();
          // The "token" entry is passed as the client certificate alias for TLS. A null or empty
          // value is normalised to null on the next line so ClientTlsParameters never receives a
          // blank alias.
          String certAlias = StringWrapper.getString(connectionInfo.get("token")); // repurposed as cert alias
          certAlias = certAlias == null || certAlias.isEmpty() ? null : certAlias;
          SslContextFactory sslContextFactory = getSslContextFactory(certAlias);
          HttpClient httpClient = new HttpClient(sslContextFactory);
          WebSocketClient wsClient = new WebSocketClient(httpClient);
          client = makeNiagaraRemoteClient(wsClient,
            makeServerUrl(connectionInfo),
            headers,
            webServiceCertificate,
            Collections.singletonMap(DEFAULT_HTTPS_PORT, getWebServicePort())
          );
          // The callback and the future are in place before start, so a connectionSuccess or
          // connectionFailed raised while starting finds them.
          client.addStatusCallback(this);
          clientConnectFuture = new CompletableFuture<>();
          client.start();
          // This future completes with true in connectionSuccess, or exceptionally in
          // connectionFailed or when a later connect replaces it.
          return clientConnectFuture;
        }
        catch(Exception ex)
        {
          // Catch, log, and return an error CompletableFuture instead of an exception.
          log.log(Level.INFO, "Failed to start Niagara Remote client; scheduling retry: " + ex, log.isLoggable(Level.FINE) ? ex : null);
          // On any failure, status is set down, a retry is scheduled, and a partly built client is
          // stopped and cleared. The caller receives a future failed with the same exception.
          setStatus(BStatus.makeDown(getStatus(), true));
          setStatusMessage(ex.getLocalizedMessage());
          reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
          if (client != null)
          {
            client.stop();
            client = null;
          }
          setStatusMessage(lex.getText("transport.connectionFailure", new Object[]{ex.getMessage()}));
          CompletableFuture<Void> future = new CompletableFuture<>();
          future.completeExceptionally(ex);
          return future;
        }
      });
    }
    catch (PrivilegedActionException err)
    {
      // The cause of the wrapped exception, not the wrapper itself, is what the returned future
      // fails with.
      CompletableFuture<Void> future = new CompletableFuture<>();
      future.completeExceptionally(err.getCause());
      return future;
    }
  }

  @Override
  public boolean disconnect()
  {
    // The pending retry is cancelled first, so a scheduled connect cannot reopen the tunnel after
    // an explicit disconnect, even when already disconnected.
    if (reconnectFuture != null)
    {
      reconnectFuture.cancel(true);
      reconnectFuture = null;
    }

    if (!isConnected()) { return true; }
    try
    {
      log.info("Disconnecting Niagara Remote");
      BStatus status = getStatus();
      // Stop order depends on the disabled flag. A disabled transport stops the client before the
      // down status is set, while an enabled one sets status and message first and stops
      // afterwards.
      if (status.isDisabled()) { client.stop(); }
      setStatus(BStatus.makeDown(status, true));
      setStatusMessage(lex.getText("transport.disconnected"));
      if (!status.isDisabled()) { client.stop(); } // when not disabled, stop after the status update
      // Clearing the field makes isConnected false, so the next connect skips the leftover-client
      // branch.
      this.client = null;
    }
    catch (Exception ex)
    {
      // If stopping throws, false is returned and the client field is left set.
      log.log(Level.INFO, "Disconnect unable to stop client", log.isLoggable(Level.FINE) ? ex : null);
      return false;
    }
    return true;
  }

  //region Messaging

  @Override
  public void setupInboundMessaging()
  {
    // no-op
  }

  @Override
  protected String getThreadName() { return "cloudLink.transport.niagaraRemote"; }

  @Override
  public String getTransportType()
  {
    return "NIAGARA_REMOTE";
  }

  // Every call throws, so callers must not route messages through this transport.
  @Override
  public void send(MessageWrapper<? extends IMessage> payload) throws IOException
  {
    // direct messaging disallowed
    throw new UnsupportedOperationException("Direct messaging not supported by Niagara Remote transport");
  }
  //endregion Messaging

  //region StatusCallback
  @Override
  public void connectionSuccess()
  {
    // The pending connect future, if any, completes with true and is cleared so a later failure
    // cannot complete it again.
    if (clientConnectFuture != null)
    {
      clientConnectFuture.complete(true);
      clientConnectFuture = null;
    }
    // makeDown with false clears only the down bit and keeps the other status bits.
    setStatus(BStatus.makeDown(getStatus(), false));
    setStatusMessage(lex.getText("transport.connected"));
  }

  @Override
  public void connectionFailed(Throwable throwable)
  {
    if (clientConnectFuture != null)
    {
      clientConnectFuture.completeExceptionally(throwable);
      clientConnectFuture = null;
    }
    // Unlike the failure path in connect, no retry is scheduled here; only the future, status and
    // message change.
    setStatus(BStatus.makeDown(getStatus(), true));
    setStatusMessage(lex.getText("transport.connectionFailure", new Object[]{throwable.getLocalizedMessage()}));
  }

  @Override
  public void connectionClosed(String reason)
  {
    setStatus(BStatus.makeDown(getStatus(), true));
    // A null or empty close reason is replaced by the lexicon text for a closed connection before
    // being shown.
    if (reason == null || reason.isEmpty()) { reason = lex.getText("transport.closed"); }
    setStatusMessage(lex.getText("transport.connectionLost", new Object[]{reason}));
  }

  // Returns the certificate under the web service's main alias; if the keystore lacks it, the
  // certificate under "default" is tried, and the result is null when neither exists.
  private static X509Certificate getWebServiceCertificate() throws Exception
  {
    BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
    BCertificateAliasAndPassword certRef = webService.getMainCertAliasAndPassword();

    String alias = certRef.getAlias();
    ICoreKeyStore keyStore = CoreCryptoManager.get().getKeyStore();
    X509Certificate cert = keyStore.getCertificate(alias);

    if (cert == null)
    {
      log.info(() -> "unable to obtain certificate '" + alias + "', trying '" + "default" + '\'');
      cert = keyStore.getCertificate("default");
    }
    return cert;
  }

  private static String makeServerUrl(Map<String, IValueWrapper<?>> connectionInfo)
  {
    return WSS + StringWrapper.getString(connectionInfo.get("hostName")) + PATH;
  }

  private static int getWebServicePort()
  {
    BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
    // The public HTTPS port becomes the target of the 443 entry in the client's port map.
    return webService.getHttpsPort().getPublicServerPort();
  }

  // Builds the TLS factory using the platform client trust manager with the default exemption
  // approver. The protocol is the display tag of getSslProtocol(), the optional client certificate
  // alias is certAlias, and cipher suites are limited to the recommended list.
  private SslContextFactory getSslContextFactory(String certAlias) throws Exception
  {
    ISecurityInfoProvider provider = SecurityInitializer.getInstance().getSecurityInfoProvider();
    X509TrustManager[] trustManagers = {CoreClientTrustManager.make(provider, DefaultExemptionApprover::new)};
    ClientTlsParameters tlsParams = new ClientTlsParameters(getSslProtocol().getDisplayTag(null), certAlias);
    SslContextFactory factory = CoreCryptoManager.get().getSslContextFactory(tlsParams, trustManagers, false);
    factory.setIncludeCipherSuites(CryptoSupport.getRecommendedCipherSuites());
    return factory;
  }

  // Protected so a subclass can supply its own client instance; connect passes it the freshly
  // built websocket client and settings.
  protected NiagaraRemoteClient makeNiagaraRemoteClient(WebSocketClient wsClient,
                                                        String serverUrl,
                                                        Map<String, String> headers,
                                                        X509Certificate webServiceCertificate,
                                                        Map<Integer, Integer> portMapping) throws Exception
  {
    return new NiagaraRemoteClient(wsClient, serverUrl, headers, webServiceCertificate, portMapping);
  }

  //endregion StatusCallback

  private NiagaraRemoteClient client;
  // The scheduled retry of connect; connect sets it on failure, and disconnect cancels and clears
  // it.
  private ScheduledFuture<?> reconnectFuture;
  // The future returned by the current connect attempt, completed and cleared by the status
  // callbacks or failed by a newer connect.
  private CompletableFuture<Boolean> clientConnectFuture;

  // Key of the single port-map entry passed to the client.
  private static final int DEFAULT_HTTPS_PORT = 443;
  private static final String WSS = "wss://";
  private static final String PATH = "/api/v1/nctunnel/";
  private static final String WEBSERVER_STATE_LINK = "webServerStateLink";

  // Used both by the instance methods and by the static certificate lookup.
  private static final Logger log = Logger.getLogger("cloudLink.transport.niagaraRemote");
}
