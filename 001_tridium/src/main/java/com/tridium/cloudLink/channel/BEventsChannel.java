package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.event.BCloudLinkEventRecipient;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.event.BEvent;
import javax.baja.event.BEventService;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;

/**
 * Responsible for handling sending out BEvents to the cloud.
 *
 * When started, a BEventService is added to the service container if none
 * exists, and a Cloud Link event recipient for this connection service is
 * added to the event service if missing.
 */
@NiagaraType
@NiagaraProperty(
  name = "channelType",
  type = "BString",
  defaultValue = "BString.make(CLOUD_LINK_CHANNEL_EVENT)",
  override = true,
  flags = Flags.READONLY
)
public class BEventsChannel extends BAbstractClientChannel
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property channelType = newProperty(Flags.READONLY, BString.make("Event"),
      null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEventsChannel.class);

  public Type[] getServiceTypes()
  {
    return new Type[]{ TYPE };
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private static final Logger log = Logger.getLogger("cloudLink.channel.event");

  private static final String SEND_EVENT_ERROR = "Could not send event";

////////////////////////////////////////////////////////////////
// Object Lifecycle
////////////////////////////////////////////////////////////////
  @Override
  protected void fwStarted()
  {
    super.fwStarted();

    // Assumes a connection service is present. On a fatal fault neither the event service nor a
    // recipient is added.
    if (!((BCloudConnectionService)getConnectionService().get()).isFatalFault())
    {
      if (!Sys.findService(BEventService.TYPE).isPresent())
      {
        BServiceContainer services = (BServiceContainer)Sys.getService(BServiceContainer.TYPE);
        // The event service is added first so ensureEventRecipient finds it on this start.
        services.add("EventService", new BEventService());
      }

      ensureEventRecipient();
    }
  }

  public boolean canSend()
  {
    Optional<String> errMsg = checkChannelConfig();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    // Stricter than canSendEvent: the transport must also be operational, and a connected
    // transport must currently be connected.
    if (!errMsg.isPresent() && transport.isOperational())
    {
      if (transport instanceof BAbstractConnectedTransport)
      {
        return ((BAbstractConnectedTransport) transport).isConnected();
      }
      else
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Sends batches of events back to the cloud
   * @param events the array of events to send
   * @return A future to indicate success or failure
   */
  public CompletableFuture<Boolean> sendBatchEvents(BEvent[] events)
  {
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    // On a configuration error the future fails exceptionally; when the transport cannot send, it
    // completes with false. In both cases nothing is queued.
    if (!canSendEvent(future, transport))
    {
      return future;
    }

    ISendEventHandler eventHandler = getEventHandler(transport);

    for (BEvent event : events)
    {
      // All events go into one message. An empty array still queues a message with no events
      // added.
      eventHandler.add(event);
    }

    return send(transport, eventHandler, future);
  }

  /**
   * Sends an event back to the cloud
   * @param event the event to send.
   * @return A future to indicate success or failure
   */
  public CompletableFuture<Boolean> sendEvent(BEvent event)
  {
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    if (!canSendEvent(future, transport))
    {
      return future;
    }

    ISendEventHandler eventHandler = getEventHandler(transport);
    eventHandler.add(event);

    return send(transport, eventHandler, future);
  }

  /**
   * Sends a component event back to the cloud
   * @param componentEvent the component event to send.
   * @return A future to indicate success or failure
   */
  public CompletableFuture<Boolean> sendComponentEvent(BComponentEvent componentEvent)
  {
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    if (!canSendEvent(future, transport))
    {
      return future;
    }

    ISendEventHandler eventHandler = getEventHandler(transport);
    eventHandler.add(componentEvent);

    return send(transport, eventHandler, future);
  }

////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////

  /**
   * Checks if we can send events to the cloud
   * @param future the event future to indicate the error list
   * @return true if we can send
   */
  private boolean canSendEvent(CompletableFuture<Boolean> future, BAbstractTransport transport)
  {

    Optional<String> errMsg = checkChannelConfig();
    if (errMsg.isPresent())
    {
      // Callers see the configuration problem as the future's exception, not as a false result.
      future.completeExceptionally(new IllegalStateException(errMsg.get()));
      return false;
    }

    if (!transport.canSend())
    {
      future.complete(false);
      return false;
    }

    return true;
  }

  private ISendEventHandler getEventHandler(BAbstractTransport transport)
  {
    //construct ISendEventHandler message handler
    BAbstractCloudLinkHandlerFactory msgFactory =
        ((BCloudConnectionService)getConnectionService().orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
        .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    // Get the send event handler from the factory
    ISendEventHandler eventHandler = msgFactory.getMessageHandler(ISendEventHandler.class, getChannelConfig());
    return eventHandler;
  }

  /**
   * Returns the caller's own future, which the handler's wrapping future completes when the
   * message is delivered or fails after the transport's retries.
   */
  private CompletableFuture<Boolean> send(BAbstractTransport transport, ISendEventHandler eventHandler,  CompletableFuture<Boolean> future)
  {
    //send message and notify connection service.
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(eventHandler.toMessage(true), eventHandler.getFuture(future),
        transport.getMessageRetries());
    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      getChannelConfig().enqueueMessage(ISendEventHandler.getOperationId(), wrapper);
      return null;
    });

    transport.notifyPending();

    return future;
  }

  private Optional<String> checkChannelConfig()
  {
    StringBuilder err = checkChannelConfigCommon(SEND_EVENT_ERROR);
    return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }

  /**
   * Ensures an event recipient for this cloud connection service is present
   * in the event service, adding one if missing.
   */
  private void ensureEventRecipient()
  {
    BEventService eventService = (BEventService)Sys.getService(BEventService.TYPE);
    if (eventService != null)
    {
      // try to find the event recipient we need, if present, do nothing
      final BCloudConnectionService ccs = (BCloudConnectionService)getConnectionService().
          orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."));
      // Matches a recipient only if it resolves to this exact connection service instance. A
      // recipient whose reference cannot be resolved counts as no match, so a new one is added
      // beside it.
      if (Arrays.stream(eventService.getChildren(BCloudLinkEventRecipient.class))
          .noneMatch(recipient ->
      {
        try
        {
          return recipient.getCloudConnectionService().get() == ccs;
        }
        catch (UnresolvedException ex)
        {
          log.info(() -> "Unable to resolve cloudConnectionService for " + recipient.getName());
          return false;
        }
      }))
      {
        BCloudLinkEventRecipient recipient = new BCloudLinkEventRecipient();
        // The recipient refers to the service by its ord rather than holding the object.
        recipient.setCloudConnectionService(ccs.getOrdInSession());
        // The trailing '?' asks the framework to make the slot name unique if it is already taken.
        eventService.add(lex.get("events.recipient.name") + '?', recipient);
      }
    }
    else
    {
      log.config("No Event Service found; cannot ensure CloudLinkEventRecipient installation.");
    }
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("EventsChannel.icon"));
  }

}
