package com.tridium.niagararemoteclient;

import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Niagara Remote Client
 */
public class NiagaraRemoteClient
{
    private static final Logger LOGGER = Logger.getLogger(NiagaraRemoteClient.class.getName());
    private final URI serverUri;
    private final WebSocketClient wsClient;
    private final ScheduledExecutorService executor;
    private final Retry retry;
    private final List<StatusCallback> statusCallbacks = new ArrayList<>();
    private final Map<String, String> requestHeaders;
    private final Map<Integer, Integer> portMapping;
    private final X509Certificate pinnedCertificate;
    private volatile State state = State.STOPPED;

    public interface StatusCallback {
        void connectionSuccess();
        void connectionFailed(final Throwable throwable);
        void connectionClosed(final String reason);
    }

    private enum State
    {
        STARTING, STARTED, STOPPING, STOPPED
    }

    /**
     * Constructor
     *
     * @param wsClient the client
     * @param serverUrl the host address
     * @param requestHeaders the http headers to use when connecting to host
     * @param portMapping the ports to forward requests to
     */
    public NiagaraRemoteClient(WebSocketClient wsClient,
                               String serverUrl,
                               Map<String, String> requestHeaders,
                               X509Certificate pinnedCertificate,
                               Map<Integer, Integer> portMapping) throws Exception
    {
        ThreadFactory threadFactory = r ->
        {
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setName(NiagaraRemoteConstants.CONNECTOR_THREAD_NAME);
            return thread;
        };
        this.executor = Executors.newSingleThreadScheduledExecutor(threadFactory);
        this.retry = configureRemoteClientRetry();

        if(portMapping == null)
        {
            LOGGER.warning("Port mapping not specified. All ports will be mapped to their default port without restrictions.");
            this.portMapping = null;
        }
        else
        {
            this.portMapping = Collections.unmodifiableMap(portMapping);
        }

        this.requestHeaders = requestHeaders;

        this.wsClient = wsClient;
        wsClient.setConnectTimeout(TimeUnit.SECONDS.toMillis(15));

        this.serverUri = new URI(serverUrl);
        this.pinnedCertificate = pinnedCertificate;
    }

    /**
     * Add callback to be notified of connection status.
     *
     * @param cb
     */
    public void addStatusCallback(StatusCallback cb) {
        statusCallbacks.add(cb);
    }

    /**
     * Start Niagara Remote user-agent-side instance.
     */
    public void start() throws Exception
    {
        this.state = State.STARTING;
        wsClient.start();
        connectToClientWithRetryConfig();
    }

    /**
     * Attempt to connect to Niagara Remote to create web socket
     */
    private void connect()
    {
        if(!isRunning())
        {
            return;
        }

        NiagaraRemoteWebsocketAdapter websocket = new NiagaraRemoteWebsocketAdapter(this);

        ClientUpgradeRequest upgradeRequest = new ClientUpgradeRequest();

        // Copy request headers to handshake/upgrade request
        if(this.requestHeaders != null)
        {
            for(Map.Entry<String, String> header : this.requestHeaders.entrySet())
            {
                upgradeRequest.setHeader(header.getKey(), header.getValue());
            }
        }

        try
        {
            // (Re)connect to wsClient
            wsClient.connect(
                websocket,
                serverUri,
                upgradeRequest).get();
            LOGGER.fine("Niagara Remote client connected.");

            synchronized(this)
            {
                if(!isRunning())
                {
                    return;
                }
                this.state = State.STARTED;
            }
            connectionSuccess();
        }
        catch(Exception e)
        {
            connectionFailed(e);
            LOGGER.log(Level.FINE, "Error connecting Niagara Remote client. Retrying...", e);
            throw new RuntimeException("Niagara Remote client connection was not established.", e);
        }
    }

    /**
     * Stop Niagara Remote agent.
     *
     * @throws Exception
     */
    public void stop() throws Exception
    {
        synchronized(this)
        {
            this.state = State.STOPPING;
        }
        wsClient.stop();
        executor.shutdownNow();
        this.state = State.STOPPED;
    }

    public boolean isRunning(){
        return this.state == State.STARTED || this.state == State.STARTING;
    }

    /**
     * @return SHA256 hash of public key of certificate
     */
    protected byte[] getCertPublicKeyHashBytes() throws NoSuchAlgorithmException
    {
        LOGGER.fine("Hashing Public Key");
        byte[] publicKeyBytes = pinnedCertificate.getPublicKey().getEncoded();

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(publicKeyBytes);
    }

    Map<Integer, Integer> getPortMapping() {
        return portMapping;
    }

    /**
     * Callback invoked by the websocket when the websocket is closed.
     * Will retry the connection if this was not a planned disconnect.
     *
     * @param reason
     */
    void websocketClosed(String reason) {
        if(this.state == State.STARTED)
        {
            connectionClosed(reason);
            LOGGER.fine("Websocket closed. Retrying connection...");
            connectToClientWithRetryConfig();
        }
    }

    /**
     * Configures the retry override for pinging Niagara Remote to connect
     *
     * @return Retry object which will retry attempts on every exception after an incremental back off
     */
    private Retry configureRemoteClientRetry()
    {
        RetryConfig retryConfig = RetryConfig.<Throwable>custom()
            .maxAttempts(Integer.MAX_VALUE)   // Retry attempts indefinitely
            .intervalFunction(IntervalFunction.ofExponentialRandomBackoff(NiagaraRemoteConstants.RETRY_INITIAL_INTERVAL, NiagaraRemoteConstants.RETRY_MULTIPLIER,
                NiagaraRemoteConstants.RETRY_RANDOMIZATION_FACTOR, NiagaraRemoteConstants.RETRY_MAX_INTERVAL)) // Exponential backoff with jitter up to 5 minutes
            .retryOnException(e -> e instanceof Exception)  // Retry on any exception
            .build();

        RetryRegistry retryRegistry = RetryRegistry.of(retryConfig);
        return retryRegistry.retry("attemptNiagaraRemoteClientConnection");
    }

    private void connectToClientWithRetryConfig()
    {
        // On the client's own thread: under the station's security manager the common pool's
        // threads have no permission to open the tunnel's socket.
        Supplier<CompletionStage<Void>> supplier = () -> CompletableFuture.runAsync(this::connect, executor);
        retry.executeCompletionStage(executor, supplier);
    }

    private void connectionFailed(Throwable throwable) {
        statusCallbacks.forEach(sc -> sc.connectionFailed(throwable));
    }

    private void connectionSuccess() {
        statusCallbacks.forEach(StatusCallback::connectionSuccess);
    }

    private void connectionClosed(String reason) {
        statusCallbacks.forEach(sc -> sc.connectionClosed(reason));
    }
}
