/*
 * Runs a cloud link transport over AMQP. It connects through an AmqpClient, sends AmqpMessages and
 * routes received messages to registered callbacks. connect() runs privileged, reads connection
 * info from the authenticator, builds a new client and notifies connect callbacks on success;
 * empty info or a setup exception schedules a retry on the executor. The fields client,
 * reconnectFuture and immediateReconnect are shared by connect, disconnect and the IAmqpCallbacks
 * methods the client calls back. setupInboundMessaging fills the key getters and message logger
 * that onMessageReceived uses to route each message, first by correlation id and then by message
 * key.
 */
package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.transport.internal.AmqpClient;
import com.tridium.cloudLink.transport.internal.IAmqpCallbacks;
import com.tridium.cloudLink.util.IValueWrapper;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Section;

/**
 * Model to configure a cloud link transport using the AMQP protocol.
 */

@NiagaraType
@NiagaraProperty(
        name = "connectionType",
        type = "BAmqpConnectionType",
        defaultValue = "BAmqpConnectionType.amqpWs")
@NiagaraProperty(
        name = "trustAnchors",
        type = "BVector",
        defaultValue = "new BVector()",
        flags = 7,
        facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
)
public class BAmqpTransport extends BAbstractConnectedTransport implements IAmqpCallbacks
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.cloudLink.transport.BAmqpTransport(2417851210)1.0$ @*/

  //region Property "connectionType"

  /**
   * Slot for the {@code connectionType} property.
   * @see #getConnectionType
   * @see #setConnectionType
   */
  public static final Property connectionType = newProperty(0, BAmqpConnectionType.amqpWs,null);

  /**
   * Get the {@code connectionType} property.
   * @see #connectionType
   */
  public BAmqpConnectionType getConnectionType() { return (BAmqpConnectionType)get(connectionType); }

  /**
   * Set the {@code connectionType} property.
   * @see #connectionType
   */
  public void setConnectionType(BAmqpConnectionType v) { set(connectionType,v,null); }

  //endregion Property "connectionType"

  //region Property "trustAnchors"

  /**
   * Slot for the {@code trustAnchors} property.
   * @see #getTrustAnchors
   * @see #setTrustAnchors
   */
  public static final Property trustAnchors = newProperty(7, new BVector(),BFacets.make("security", BBoolean.TRUE));

  /**
   * Get the {@code trustAnchors} property.
   * @see #trustAnchors
   */
  public BVector getTrustAnchors() { return (BVector)get(trustAnchors); }

  /**
   * Set the {@code trustAnchors} property.
   * @see #trustAnchors
   */
  public void setTrustAnchors(BVector v) { set(trustAnchors,v,null); }

  //endregion Property "trustAnchors"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAmqpTransport.class);

  //endregion Type

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////
  private AmqpClient client;
  /**
   * Extracts the routing key that selects the entries of messageCallbacks for a received message;
   * filled by setupInboundMessaging.
   */
  private IGetMessageKey<AmqpMessage> keyGetter;
  /**
   * Extracts the correlation id that matches a received message to a pending entry in
   * messageResponseCallbacks.
   */
  private IGetMessageKey<AmqpMessage> correlationIdGetter;
  private Consumer<IMessage> messageLogger;
  /**
   * Pending scheduled retry of connect, or null. connect and disconnect cancel it;
   * onConnectionLost only schedules a new one when this is null or already done, so that path
   * never queues a second retry.
   */
  private ScheduledFuture<?> reconnectFuture;
  /**
   * Set true after each successful connect and cleared by the first connection loss. The first
   * loss after a good connection therefore reconnects at once, while a later loss before the next
   * success waits for the retry interval.
   */
  private boolean immediateReconnect;

  private final static Logger log = Logger.getLogger("cloudLink.transport.amqp");

  /////////////////////////////////////////////////////////////////
  // Overrides
  /////////////////////////////////////////////////////////////////
  @Override
  protected String getThreadName()
  {
    return "cloudLink.transport.amqp";
  }

  @Override
  protected Logger getLogger()
  {
    return log;
  }

  @Override
  public boolean isConnected()
  {
    return client != null && client.isConnected();
  }

  @Override
  public CompletableFuture<?> connect()
  {
    // Returns a future completed with false, not an exceptional one, so callers see that no
    // connection was made without an error being raised.
    if (!isOperational())
    {
      log.config("CloudLink AMQP transport is not operational - see status, aborting connect.");
      return CompletableFuture.completedFuture(false);
    }

    if (authenticator == null)
    {
      log.config("CloudLink AMQP transport unable to connect - authenticator not set.");
      return CompletableFuture.completedFuture(false);
    }

    try
    {
      // Runs the connection setup as a privileged action so the client's network and TLS work is
      // done under this code's permissions.
      return AccessController.doPrivileged((PrivilegedExceptionAction<CompletableFuture<?>>) () ->
      {
        try
        {
          setStatusMessage(lex.getText("transport.connecting"));
          // A new connect replaces a retry still pending, so the retry cannot drop a live client.
          if (reconnectFuture != null)
          {
            reconnectFuture.cancel(false);
            reconnectFuture = null;
          }
          // Drops a leftover client so only one is current; onConnectionLost ignores callbacks
          // from any client that is no longer the current one.
          if (client != null)
          {
            log.config("Connect called while CloudLink AMQP client is not null, this should never happen.");
            client.disconnect();
            client = null;
          }

          Map<String, IValueWrapper<?>> connectionInfo = authenticator.getConnectionInfo(getConnectionInfoName());
          // With no connection info, no client is created and connect is re-run after the retry
          // interval; for example, an interval of 30 seconds schedules it 30000 ms later.
          if (connectionInfo.isEmpty())
          {
            setStatusMessage(lex.getText("transport.noConnectionInfo"));
            reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
            return CompletableFuture.completedFuture(false);
          }
          // The first argument is true only for the amqpWs connection type; the second is the
          // display tag of the configured SSL protocol.
          client = new AmqpClient(getConnectionType().equals(BAmqpConnectionType.amqpWs), getSslProtocol().getDisplayTag(null));

          // whenComplete passes the client's result or error through to the caller unchanged. On
          // success it arms immediateReconnect and notifies every connect callback; updateStatus
          // runs in both cases. This handler schedules no retry itself.
          return client.connect(this, connectionInfo).whenComplete((ignore, err) -> {
            if (err != null)
            {
              setStatusMessage(lex.getText("transport.connectionFailure", new Object[] { err.getMessage() }));
            }
            else
            {
              setStatusMessage(lex.getText("transport.connected"));
              log.info("CloudLink AMQP Transport connected");
              immediateReconnect = true;
              for (IConnectionCallback cc : connectCallbacks)
              {
                cc.onConnect();
              }
            }
            updateStatus();
          });
        }
        catch (Exception ex)
        {
          // Catches exceptions thrown while setting up, not asynchronous failures of
          // client.connect. It schedules a retry, discards any half-built client and returns a
          // future completed with the exception.
          log.log(Level.INFO, "CloudLink AMQP transport failed to connect; scheduling retry: " + ex, log.isLoggable(Level.FINE) ? ex : null);
          reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
          if (client != null)
          {
            client.disconnect();
            client = null;
          }
          setStatusMessage(lex.getText("transport.connectionFailure", new Object[] { ex.getMessage() }));

          CompletableFuture<Void> future = new CompletableFuture<>();
          future.completeExceptionally(ex);
          return future;
        }
      });
    }
    catch (PrivilegedActionException err)
    {
      // Unwraps the checked exception from the privileged action so the returned future carries
      // the original cause.
      CompletableFuture<Void> future = new CompletableFuture<>();
      future.completeExceptionally(err.getException());
      return future;
    }
  }

  @Override
  public boolean disconnect()
  {
    if (reconnectFuture != null)
    {
      // cancel(true) may interrupt a retry that is already running, whereas connect uses
      // cancel(false).
      reconnectFuture.cancel(true);
      reconnectFuture = null;
    }
    // Disconnect callbacks fire only if a live connection existed, so disconnecting while idle
    // sends no onDisconnect.
    if (isConnected())
    {
      for (IConnectionCallback cc : connectCallbacks)
      {
        cc.onDisconnect();
      }
    }
    if (client != null)
    {
      client.disconnect();
    }
    // client is cleared even when it was already null, so any later onConnectionLost from the old
    // client fails the identity check and is ignored.
    client = null;
    setStatusMessage(lex.getText("transport.disconnected"));
    return true;
  }

  @Override
  public void setupInboundMessaging()
  {
    // Looks up the handler factory registered for this transport type on the cloud connection
    // service. An IllegalStateException is thrown if either the service or the factory is absent.
    BAbstractCloudLinkHandlerFactory factory = (BAbstractCloudLinkHandlerFactory) ((BCloudConnectionService) getConnectionService()
            .orElseThrow( () -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
            .getMessageHandlerFactory(getTransportType()).orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    // Unchecked casts; the factory's handlers must accept AmqpMessage.
    keyGetter = (IGetMessageKey<AmqpMessage>) factory.getMessageKeyHandler();
    correlationIdGetter = (IGetMessageKey<AmqpMessage>) factory.getMessageCorrelationIdHandler();
    messageLogger = factory.getMessageLogger();
  }

  @Override
  public String getTransportType()
  {
    return "AMQP";
  }

  @Override
  public void send(MessageWrapper<? extends IMessage> payload) throws IOException
  {
    try
    {
      // These two checks throw straight to the caller. Failures inside the privileged action are
      // instead reported through the payload's transport future.
      if (!canSend())
        throw new IOException("CloudLink AMQP transport not connected");

      if (!(payload.getMessage() instanceof AmqpMessage))
        throw new IllegalArgumentException("Invalid message type for CloudLink AMQP transport " + payload.getMessage().getClass().getName());

      AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> {
        AmqpMessage message = (AmqpMessage) payload.getMessage();
        // send returns before the broker answers; the transport future later completes with an
        // AmqpResponse wrapping the result, or exceptionally with the error.
        client.send(message).whenComplete((result, err) -> {
          if (err != null)
            payload.getTransportFuture().completeExceptionally(err);
          else
            payload.getTransportFuture().complete(new AmqpResponse(result));
        });
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      Exception inner = e.getException();
      payload.getTransportFuture().completeExceptionally(inner);
    }
  }

  @Override
  public void onMessageReceived(IMessage message, Throwable err)
  {
    // Every message passed in here is cast to AmqpMessage.
    log.config("Received AMQP message, messageId = " + ((AmqpMessage) message).getAmqpProperties().getMessageId());
    // When a MessageContentType is present, each decompressor key that ends that content type
    // decompresses the payload and replaces the body with a Data section holding the result. The
    // loop does not stop at the first match.
    if(message.getMetadata().get("MessageContentType")!=null){
      String contentType = message.getMetadata().get("MessageContentType").toString();
      for(String type : decompressorTypeMap.keySet()){
        if(contentType.endsWith(type)){
          byte[] payload = uncompressData(type,message.getPayload(),((AmqpMessage) message).getMessage().getMessageId().toString());
          Binary binary = new Binary(payload);
          Section section = new Data(binary);
          ((AmqpMessage) message).getMessage().setBody(section);
        }
      }
    }
    // The logger sees the message after any decompression.
    messageLogger.accept(message);
    if (correlationIdGetter == null)
      log.config("CloudLink AMQP Message received when correlationIdGetter is null");
    else
    {
      String correlationId = correlationIdGetter.getKey((AmqpMessage) message);

      // A message with a non-empty correlation id goes only to its pending response callback,
      // which is removed after one call so it fires at most once. With no pending callback the
      // message is dropped and never reaches key callbacks.
      if (correlationId != null && !correlationId.isEmpty())
      {
        if (messageResponseCallbacks.containsKey(correlationId))
        {
          messageResponseCallbacks.get(correlationId).onMessage(message);
          messageResponseCallbacks.remove(correlationId);
        }
        else
          log.fine(() -> String.format("Message with correlation id [%s] received which has no pending callback.", correlationId));
        return;
      }
    }

    // Only messages without a correlation id, or those arriving while correlationIdGetter is null,
    // reach key routing.
    if (keyGetter == null)
    {
      log.config("CloudLink AMQP Message received when keyGetter is null");
      return;
    }
    String key = keyGetter.getKey((AmqpMessage) message);
    if (messageCallbacks.containsKey(key) == false)
    {
      log.finest(() -> String.format("Message with key [%s] received which has no callbacks registered.", key));
      return;
    }

    // Every callback registered under the key receives the message, in list order.
    for (IMessageCallback messageCallback : messageCallbacks.get(key))
    {
      messageCallback.onMessage(message);
    }
  }

  @Override
  public void onConnectionLost(AmqpClient client, Throwable err)
  {
    // Ignores reports from a client that has been replaced or disconnected, so a stale client
    // cannot tear down the current connection or schedule retries.
    if (client != this.client)
    {
      log.log(Level.FINE, "onConnectionLost called by client that is not the current client " + client, log.isLoggable(Level.FINE) ? err : null);
      return;
    }
    setStatusMessage(lex.getText("transport.connectionLost", new Object[] { err.getMessage() }));
    for (IConnectionCallback cc : connectCallbacks)
    {
      cc.onDisconnect();
    }
    if (immediateReconnect)
    {
      log.log(Level.INFO, "CloudLink AMQP client [" + client + "] lost connection. Attempting to reconnect.", log.isLoggable(Level.FINE) ? err : null);
      immediateReconnect = false;
      try
      {
        // connect schedules its own retry for exceptions it catches; the catch below only adds one
        // when none is pending.
        connect();
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, String.format("CloudLink AMQP client [%s] reconnect failure, scheduling retry.", client),
                log.isLoggable(Level.FINE) ? err : null);
        if (reconnectFuture == null || reconnectFuture.isDone())
        {
          reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
        }
      }
    }
    else
    {
      log.log(Level.INFO, "CloudLink AMQP client [" + client + "] lost connection. Scheduling reconnect",
              log.isLoggable(Level.FINE) ? err : null);
      // Schedules a retry only if none is pending, so repeated losses do not stack scheduled
      // connects.
      if (reconnectFuture == null || reconnectFuture.isDone())
      {
        reconnectFuture = executor.schedule(this::connect, getConnectRetryInterval().getMillis(), TimeUnit.MILLISECONDS);
      }
    }
  }
}
