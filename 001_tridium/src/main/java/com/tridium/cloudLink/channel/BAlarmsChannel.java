/*
 * Sends station alarm records to the cloud, either one at a time or packed into batch messages,
 * over the transport that the channel config assigns to each operation id. On start it makes sure
 * the alarm service holds a cloud-link alarm recipient that points at this station's connection
 * service. Once that service reports ready, the channel either registers itself as a connection
 * callback on a connected transport or replays missed alarms at once. Replay queries the alarm
 * database for each recipient, from just after its last-sent time up to now, and hands records of
 * the recipient's linked alarm classes back to it. Each send builds a message through a handler
 * from the service's factory, wraps it with a future and a retry count, enqueues it on the config
 * under the operation id, and then notifies the transport.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.alarm.BCloudLinkAlarmRecipient;
import com.tridium.cloudLink.msg.ISendAlarmHandler;
import com.tridium.cloudLink.msg.ISendBatchAlarmHandler;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IConnectionCallback;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Client Channel responsible for sending Alarms from the station to the cloud.
 */
@NiagaraType
@NiagaraProperty(
  name = "channelType",
  type = "BString",
  defaultValue = "BString.make(CLOUD_LINK_CHANNEL_ALARM)",
  flags = Flags.READONLY,
  override = true
)
public class BAlarmsChannel
  extends BAbstractClientChannel
  implements IConnectionCallback
{
  /*-
  class BAlarmsChannel
  {
    properties
    {
      channelType: BString
        -- Type of channel.
        flags { readonly }
        default { BString.make(CLOUD_LINK_CHANNEL_ALARM) }
        override
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.cloudLink.channel.BAlarmsChannel(1270065370)1.0$ @*/

  //region Property "channelType"

  /**
   * Slot for the {@code channelType} property.
   * Type of channel.
   * @see com.tridium.cloudLink.channel.BAlarmsChannel#getChannelType
   * @see com.tridium.cloudLink.channel.BAlarmsChannel#setChannelType
   */
  public static final Property channelType = newProperty(Flags.READONLY, BString.make("Alarm"), null);
  
  //endregion Property "channelType"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmsChannel.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final String SEND_ALARM_ERROR = "Could not send alarm";

  ////////////////////////////////////////////////////////////////
  // Service Access
  ////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("AlarmsChannel.icon"));
  }

  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  @Override
  protected void fwStarted()
  {
    super.fwStarted();

    // Here the connection service is read with Optional.get, so it must be present at start; a
    // fatally faulted service skips recipient creation.
    if (getConnectionService().get().isFatalFault()) return;

    ensureAlarmRecipient();
  }

  @Override
  protected void fwDescendantsStarted()
  {
    super.fwDescendantsStarted();

    // Registration waits until the connection service is ready, because registerCallbacks reads
    // the config's transport and may replay alarms straight away; nothing is registered while the
    // service is fatally faulted.
    getConnectionService().ifPresent(ccs -> {
      if (!ccs.isFatalFault())
      {
        ccs.registerForConnectionServiceReady(this::registerCallbacks);
      }
    });
  }

  ////////////////////////////////////////////////////////////////
  // Alarm Recipient
  ////////////////////////////////////////////////////////////////

  /**
   * Ensures that the {@link BCloudLinkAlarmRecipient} for this station's {@link BCloudConnectionService} exists.
   */
  private void ensureAlarmRecipient()
  {
    BAlarmService alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE).as(BAlarmService.class);
    BCloudConnectionService ccs = getConnectionService().orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."));

    // A recipient matches only if its stored ord resolves to this very service instance (identity
    // compare). One whose ord cannot be resolved is logged at info and counts as no match, so a
    // new recipient is added when none match.
    if (Arrays.stream(alarmService.getChildren(BCloudLinkAlarmRecipient.class)).noneMatch(candidate -> {
      try
      {
        return candidate.getCloudConnectionService().get() == ccs;
      }
      catch (UnresolvedException ex)
      {
        log.info(() -> "Unable to resolve cloudConnectionService for " + candidate.getName());
        return false;
      }
    }))
    {
      BCloudLinkAlarmRecipient recipient = new BCloudLinkAlarmRecipient();
      // The recipient keeps the service's session ord rather than a direct reference, which is why
      // the check above has to resolve it.
      recipient.setCloudConnectionService(ccs.getOrdInSession());
      // The trailing '?' lets add pick a unique slot name when the lexicon name is already taken.
      alarmService.add(lex.get("alarms.recipient.name") + '?', recipient);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Connection Handling
  ////////////////////////////////////////////////////////////////

  private void registerCallbacks()
  {
    // The transport for the single-alarm operation decides the path. A connected transport gets
    // this channel as a callback, so replay happens on every onConnect. Any other transport
    // triggers one replay right now.
    BAbstractTransport transport = getChannelConfig().getTransport(ISendAlarmHandler.getOperationId());
    if (transport instanceof BAbstractConnectedTransport)
    {
      BAbstractConnectedTransport connectedTransport = (BAbstractConnectedTransport)transport;
      connectedTransport.addConnectionCallback(this);

      // Pending alarms are handled in onConnect() once the transport connects.
    }
    else
    {
      handleAlarms();
    }
  }

  /**
   * Returns one future per enqueued batch message. A failed config check or a transport that
   * cannot send yields a one-element list holding an exceptionally completed future, while a
   * missing connection service or handler factory throws IllegalStateException.
   */
  public List<CompletableFuture<Boolean>> sendBatchAlarms(BAlarmRecord[] alarms)
  {
    Optional<String> errMsg = checkChannelConfig();
    List<CompletableFuture<Boolean>> rv = new ArrayList<>();
    if (errMsg.isPresent())
    {
      CompletableFuture<Boolean> future = new CompletableFuture<>();
      future.completeExceptionally(new IllegalStateException(errMsg.get()));
      rv.add(future);
      return rv;
    }

    final BChannelConfig config = getChannelConfig();
    BAbstractTransport transport = config.getTransport(ISendBatchAlarmHandler.getOperationId());

    if (!transport.canSend())
    {
      CompletableFuture<Boolean> future = new CompletableFuture<>();
      future.completeExceptionally(new IllegalStateException("Transport is unable to send any messages"));
      rv.add(future);
      return rv;
    }

    BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
      .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
      .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    ISendBatchAlarmHandler alarmHandler = msgFactory.getMessageHandler(ISendBatchAlarmHandler.class, config);


    for (BAlarmRecord alarm : alarms)
    {
      // The size returned by add is compared with the configured maximum for the batch operation.
      // For example, if add returns 3 and the maximum is 3, the message so far is enqueued as
      // non-final.
      if (alarmHandler.add(alarm) >= config.getMaxMessageSize(ISendBatchAlarmHandler.getOperationId()))
      {
        // Message is full
        rv.add(sendMessage(alarmHandler, transport, false));
      }
    }

    // Alarms still held by the handler form the last message, which is the only one flagged final.
    if (alarmHandler.hasData())
    {
      rv.add(sendMessage(alarmHandler, transport, true));
    }

    return rv;
  }

  /**
   * Validation and transport failures complete the returned future exceptionally instead of
   * throwing. Otherwise the future is completed through the handler's getFuture wrapper once the
   * queued message is processed.
   */
  public CompletableFuture<Boolean> sendAlarm(BAlarmRecord alarm)
  {
    Optional<String> errMsg = checkChannelConfig();
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    if (errMsg.isPresent())
    {
      future.completeExceptionally(new IllegalStateException(errMsg.get()));
      return future;
    }

    BAbstractTransport transport = getChannelConfig().getTransport(ISendAlarmHandler.getOperationId());

    if (!transport.canSend())
    {
      future.completeExceptionally(new IllegalStateException("Transport is unable to send any messages"));
      return future;
    }

    BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
      .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
      .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    ISendAlarmHandler alarmHandler = msgFactory.getMessageHandler(ISendAlarmHandler.class, getChannelConfig());
    alarmHandler.add(alarm);

    // The wrapper carries the transport's retry count. It also carries the handler's view of the
    // same future that this method returns, so the caller sees the delivery outcome.
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(alarmHandler.toMessage(), alarmHandler.getFuture(future), transport.getMessageRetries());
    
    // The enqueue runs in a privileged block, so the queue operation is checked against this
    // code's permissions and not the caller's.
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      getChannelConfig().enqueueMessage(ISendAlarmHandler.getOperationId(), wrapper);
      return null; // nothing to return
    });
    // The transport is notified only after the wrapper is queued, so it finds the message when it
    // looks.
    transport.notifyPending();

    return future;
  }

  /**
   * True only when the config validates, the transport is operational and, for a connected
   * transport, it is currently connected.
   */
  public boolean canSend()
  {
    Optional<String> errMsg = checkChannelConfig();
    BAbstractTransport transport = getChannelConfig().getTransport(ISendAlarmHandler.getOperationId());

    if (errMsg.isPresent() || !transport.isOperational()) {
      return false;
    }
    
    if (transport instanceof BAbstractConnectedTransport) {
      return ((BAbstractConnectedTransport)transport).isConnected();
    }
    
    return true;
  }

  private CompletableFuture<Boolean> sendMessage(ISendBatchAlarmHandler alarmHandler, BAbstractTransport transport, boolean isFinal)
  {
    CompletableFuture<Boolean> future = new CompletableFuture<>();

    // isFinal is passed to toMessage, which marks whether more batch messages follow.
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(alarmHandler.toMessage(isFinal), alarmHandler.getFuture(future), transport.getMessageRetries());
    
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      getChannelConfig().enqueueMessage(ISendBatchAlarmHandler.getOperationId(), wrapper);
      return null; // nothing to return
    });
    transport.notifyPending();

    return future;
  }

  @Override
  public void onConnect()
  {
    // Every connect replays alarms raised since each recipient's last-sent time.
    handleAlarms();
  }

  @Override
  public void onDisconnect()
  {

  }

  /**
   * This is static and walks every cloud-link recipient under the alarm service, not only the one
   * tied to this channel's service. The database connection is closed by try-with-resources.
   */
  private static void handleAlarms()
  {
    log.fine("Handling pending alarms....");
    BAbsTime currentTime = BAbsTime.now();
    BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    try (AlarmDbConnection conn = alarmService.getAlarmDb().getDbConnection(null))
    {
      // Find all BCloudLinkAlarmRecipients and check for missed alarms
      BCloudLinkAlarmRecipient[] cloudAlarmRecipients = alarmService.getChildren(BCloudLinkAlarmRecipient.class);
      Map<BCloudLinkAlarmRecipient, List<String>> alarmClassMap = new HashMap<>();
      for (BCloudLinkAlarmRecipient cloudAlarmRecipient : cloudAlarmRecipients)
      {
        List<String> alarmClassList = new ArrayList<>();
        for (BLink link : cloudAlarmRecipient.getLinks())
        {
          if (link.getSourceComponent() instanceof BAlarmClass)
          {
            // Only links whose source is an alarm class count. The class name collected here is
            // later compared with the record's alarm class string.
            alarmClassList.add(link.getSourceComponent().getName());
          }
        }
        alarmClassMap.put(cloudAlarmRecipient, alarmClassList);
      }
      // Get all the alarms from the last time sent to the cloud up to the current time
      for (Map.Entry<BCloudLinkAlarmRecipient, List<String>> bCloudAlarmRecipientListEntry : alarmClassMap.entrySet())
      {
        // One millisecond is added to the last-sent time so the query starts just after it. For
        // example, a last-sent time of 10:00:00.000 gives a query from 10:00:00.001 up to the time
        // captured at entry.
        Cursor<BAlarmRecord> alarms = conn.timeQuery(bCloudAlarmRecipientListEntry.getKey().getLastSentToCloud().add(BRelTime.make(1)), currentTime);
        while (alarms.next())
        {
          // The record is copied before it is handed to a recipient, so the recipient does not
          // work on the cursor's own record.
          BAlarmRecord record = (BAlarmRecord)alarms.get().newCopy();
          if (bCloudAlarmRecipientListEntry.getValue().contains(record.getAlarmClass()))
          {
            bCloudAlarmRecipientListEntry.getKey().handleAlarm(record);
          }
        }
      }
    }
    catch (IOException ex)
    {
      // The stack trace is attached only when FINE logging is enabled.
      log.log(Level.SEVERE, "Not able to send alarms on connect", log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  private Optional<String> checkChannelConfig()
  {
    StringBuilder err = checkChannelConfigCommon(SEND_ALARM_ERROR);
    // An empty builder means the config is valid. Otherwise the final character of the accumulated
    // text is dropped before it is returned as the error.
    return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("cloudLink.channel.alarm");
}
