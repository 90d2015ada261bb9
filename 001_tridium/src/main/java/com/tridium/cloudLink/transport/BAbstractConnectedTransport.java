package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.util.BCompletableFutureWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

/**
 * BAbstractConnectedTransport
 */
@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "authenticatorId",
      type = "BString",
      defaultValue = "BString.DEFAULT",
      flags = 1
    ),
    @NiagaraProperty(
      name = "statusMessage",
      type = "String",
      defaultValue = "Disconnected",
      flags = 259
    ),
    @NiagaraProperty(
      name = "connectionInfoName",
      type = "BString",
      defaultValue = "BString.make(\"IoTHub2\")",
      flags = 5
    ),
    @NiagaraProperty(
      name = "connectRetryInterval",
      type = "baja:RelTime",
      defaultValue = "BRelTime.makeSeconds(20)"
    ),
    @NiagaraProperty(
      name = "sslProtocol",
      type = "BTlsVersion",
      defaultValue = "BTlsVersion.TLSv1_2",
      flags = 5,
      facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
    )
  }
)
@NiagaraAction(
  name = "reconnect",
  returnType = "BCompletableFutureWrapper",
  flags = 256
)
public abstract class BAbstractConnectedTransport
  extends BAbstractTransport
{
  /*-begin-*/
  ////////////////////////////////////////////////////////////////
  // Property "authenticatorId"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code authenticatorId} property.
   * @see #getAuthenticatorId
   * @see #setAuthenticatorId
   */
  public static final Property authenticatorId = newProperty(1, BString.DEFAULT, null);

  /**
   * Get the {@code authenticatorId} property.
   * @see #authenticatorId
   */
  public String getAuthenticatorId() { return getString(authenticatorId); }

  /**
   * Set the {@code authenticatorId} property.
   * @see #authenticatorId
   */
  public void setAuthenticatorId(String v) { setString(authenticatorId, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "statusMessage"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code statusMessage} property.
   * @see #getStatusMessage
   * @see #setStatusMessage
   */
  public static final Property statusMessage = newProperty(259, "Disconnected", null);

  /**
   * Get the {@code statusMessage} property.
   * @see #statusMessage
   */
  public String getStatusMessage() { return getString(statusMessage); }

  /**
   * Set the {@code statusMessage} property.
   * @see #statusMessage
   */
  public void setStatusMessage(String v) { setString(statusMessage, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "connectionInfoName"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code connectionInfoName} property.
   * @see #getConnectionInfoName
   * @see #setConnectionInfoName
   */
  public static final Property connectionInfoName = newProperty(5, BString.make("IoTHub2"), null);

  /**
   * Get the {@code connectionInfoName} property.
   * @see #connectionInfoName
   */
  public String getConnectionInfoName() { return getString(connectionInfoName); }

  /**
   * Set the {@code connectionInfoName} property.
   * @see #connectionInfoName
   */
  public void setConnectionInfoName(String v) { setString(connectionInfoName, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "connectRetryInterval"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code connectRetryInterval} property.
   * @see #getConnectRetryInterval
   * @see #setConnectRetryInterval
   */
  public static final Property connectRetryInterval = newProperty(0, BRelTime.makeSeconds(20), null);

  /**
   * Get the {@code connectRetryInterval} property.
   * @see #connectRetryInterval
   */
  public BRelTime getConnectRetryInterval() { return (BRelTime)get(connectRetryInterval); }

  /**
   * Set the {@code connectRetryInterval} property.
   * @see #connectRetryInterval
   */
  public void setConnectRetryInterval(BRelTime v) { set(connectRetryInterval, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "sslProtocol"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code sslProtocol} property.
   * @see #getSslProtocol
   * @see #setSslProtocol
   */
  public static final Property sslProtocol = newProperty(5, BTlsVersion.TLSv1_2, BFacets.make("security", BBoolean.TRUE));

  /**
   * Get the {@code sslProtocol} property.
   * @see #sslProtocol
   */
  public BTlsVersion getSslProtocol() { return (BTlsVersion)get(sslProtocol); }

  /**
   * Set the {@code sslProtocol} property.
   * @see #sslProtocol
   */
  public void setSslProtocol(BTlsVersion v) { set(sslProtocol, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "reconnect"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code reconnect} action.
   * @see #reconnect()
   */
  public static final Action reconnect = newAction(256, null);

  /**
   * Invoke the {@code reconnect} action.
   * @see #reconnect
   */
  public BCompletableFutureWrapper reconnect() { return (BCompletableFutureWrapper)invoke(reconnect, null, null); }

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractConnectedTransport.class);

  //endregion Type

  /*-end-*/

  protected static final Lexicon lex = Lexicon.make(BAbstractConnectedTransport.class);

  ////////////////////////////////////////////////////////////////
  // Transport
  ////////////////////////////////////////////////////////////////

  @Override
  protected void fwStarted()
  {
    super.fwStarted();
    // A missing connection service counts as a fatal fault through orElse(true), so nothing starts
    // without one.
    if (getConnectionService().map(c -> c.isFatalFault()).orElse(true))
    {
      // if there is a fatal issue in the platform, we don't want to bother starting anything else
      return;
    }
    // The authenticator is resolved here so that canConnect sees it when the service-ready
    // callback from descendantsStarted runs.
    initializeAuthenticator();
    setupInboundMessaging();
  }

  @Override
  protected void fwChanged(Property prop)
  {
    super.fwChanged(prop);
    // Changes are ignored while stopped, or when the connection service is missing or faulted.
    if (isRunning() && !getConnectionService().map(c -> c.isFatalFault()).orElse(true))
    {
      if (prop.equals(status))
      {
        if (!getStatus().isDisabled() && !isConnected())
        {
          // Enabling a disconnected transport starts a connect. A failure is only logged, and the
          // stack trace is included only at FINE.
          connect().whenComplete((res, err) -> {
            if (err != null)
            {
              log.log(Level.WARNING, "unable to connect when transport enabled",
                    log.isLoggable(Level.FINE) ? err : null);
            }
          });
        }
        else if (getStatus().isDisabled() && isConnected())
        {
          // Disabling a connected transport disconnects it. Any other status change does nothing.
          disconnect();
        }
      }
      else if (prop.equals(authenticatorId))
      {
        // A new authenticator id replaces the authenticator but does not reconnect an existing
        // connection.
        initializeAuthenticator();
      }
    }
  }

  @Override
  public void descendantsStarted() throws Exception
  {
    if (getConnectionService().map(c -> c.isFatalFault()).orElse(true))
    {
      // if there is a fatal issue in the platform, we don't want to bother starting anything else
      return;
    }
    // The executor is created only after the fatal check, so it stays null on a fatal fault;
    // stopped() allows for that.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor(getThreadName(), 2, TimeUnit.MINUTES);
    // The connect waits until the service reports ready, and happens only if an authenticator was
    // found and the transport is operational.
    getConnectionService().ifPresent(ccs -> ccs.registerForConnectionServiceReady(() -> {
      if (canConnect())
      {
        doReconnect();
      }
    }));

  }

  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();
    // Disconnect runs on every stop, even when startup returned early at the fatal check.
    disconnect();
    if (executor != null)
    {
      // shutdownNow drops queued tasks. A later start creates a new executor in
      // descendantsStarted.
      executor.shutdownNow();
    }
  }

  public abstract boolean isConnected();

  public boolean canConnect()
  {
    // The authenticator is null until initializeAuthenticator finds one through the connection
    // service.
    return (authenticator != null) && isOperational();
  }

  public abstract CompletableFuture<?> connect();

  public BCompletableFutureWrapper doReconnect()
  {
    try
    {
      // An existing connection is closed first, so reconnect always produces a fresh connect.
      if (isConnected())
      {
        disconnect();
      }
      return BCompletableFutureWrapper.make(connect());
    }
    catch(Exception ex)
    {
      // Only exceptions thrown directly by disconnect or connect reach this block. Failures inside
      // the returned future are left to the caller.
      getLogger().log(Level.WARNING, "reconnect failed", getLogger().isLoggable(Level.FINE) ? ex : null);
      // The status message may become null if the exception has no message.
      setStatusMessage(ex.getLocalizedMessage());
      CompletableFuture<Void> future = new CompletableFuture<>();
      // Callers always get a future back and see the failure through it instead of a thrown
      // exception.
      future.completeExceptionally(ex);
      return BCompletableFutureWrapper.make(future);
    }

  }

  public abstract boolean disconnect();

  ////////////////////////////////////////////////////////////////
  // Callbacks
  ////////////////////////////////////////////////////////////////

  public void addConnectionCallback(IConnectionCallback callback)
  {
    connectCallbacks.add(callback);
  }

  public void removeConnectionCallback(IConnectionCallback callback)
  {
    connectCallbacks.remove(callback);
  }

  /**
   * Subscribe an inbound message to {@link IMessageCallback} using the specified {@code key}.
   *
   * If the key is already registered, the callback will be added to a {@link Set} of handlers for that particular
   * {@code key}.
   */
  public void addMessageCallback(String key, IMessageCallback callback)
  {
    // Each key maps to a set, so adding the same callback twice for one key keeps only one copy.
    if (!messageCallbacks.containsKey(key))
    {
      messageCallbacks.putIfAbsent(key, new CopyOnWriteArraySet<>());
    }
    messageCallbacks.get(key).add(callback);
  }

  /**
   * Unsubscribe the {@link IMessageCallback} from the specified {@code key}.
   */
  public void removeMessageCallback(String key, IMessageCallback callback)
  {
    // Removing from an unknown key is logged at CONFIG and ignored. Empty sets stay in the map
    // after their last callback is removed.
    if (!messageCallbacks.containsKey(key))
    {
      getLogger().config(() -> String.format("Attempt to remove callback for unknown key [%s]", key));
      return;
    }
    messageCallbacks.get(key).remove(callback);
  }

  public void setMessageResponseCallback(String correlationId, IMessageCallback callback)
  {
    // Each correlation id holds one callback; a second registration replaces the first.
    messageResponseCallbacks.put(correlationId, callback);
  }

  ////////////////////////////////////////////////////////////////
  // Connection initialization
  ////////////////////////////////////////////////////////////////

  /**
   * Callback for setting up inbound message handling
   */
  public abstract void setupInboundMessaging();

  @Override
  public boolean canSend()
  {
    // Unlike canConnect, sending also requires a live connection.
    return isConnected() && isOperational();
  }

  public void initializeAuthenticator()
  {
    // Without a connection service, the previous authenticator is kept.
    getConnectionService().ifPresent(srv -> authenticator = srv.getAuthenticator(getAuthenticatorId()));
  }

  protected abstract String getThreadName();

  protected abstract Logger getLogger();

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  protected final List<IConnectionCallback> connectCallbacks = new CopyOnWriteArrayList<>();
  // Concurrent and copy-on-write collections let other threads change registrations while these
  // are being iterated.
  protected final Map<String, Set<IMessageCallback>> messageCallbacks = new ConcurrentHashMap<>();
  protected final Map<String, IMessageCallback> messageResponseCallbacks = new ConcurrentHashMap<>();
  protected BAbstractClientAuthenticator authenticator;
  // Null until descendantsStarted gets past the fatal check.
  protected ScheduledExecutorService executor;
}
