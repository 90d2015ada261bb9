package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.msg.ISendHeartbeatHandler;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.nre.util.NamedThreadFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHeartbeatChannel
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(name = "channelType", type="BString", defaultValue = "BString.make(CLOUD_LINK_CHANNEL_HEARTBEAT)", override = true, flags = 1),
        @NiagaraProperty(name = "frequency", type="BRelTime", defaultValue = "BRelTime.make(300000L)", facets = @Facet("BFacets.make(BFacets.MIN, BRelTime.makeMinutes(1), BFacets.MAX, BRelTime.makeMinutes(1440))")),
        @NiagaraProperty(name = "timeoutThreshold", type="int", defaultValue = "3", facets = @Facet(name="BFacets.MIN", value = "1"), flags = 4),
})
@NiagaraAction(name = "sendHeartbeat")
public class BHeartbeatChannel
        extends BAbstractClientChannel
        implements Runnable, Callable<Boolean>
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Override for channelType property:
   * Default value is "Heartbeat"
   */
public static final Property channelType = newProperty(Flags.READONLY, BString.make("Heartbeat"), null);

  /**
   * Slot for the frequency property.
   * The frequency in which to send the heartbeat message. The default value is 5 minutes.
   * @see #getFrequency
   * @see #setFrequency
   */
public static final Property frequency = newProperty(0, BRelTime.make(300000L), BFacets.make(BFacets.MIN, BRelTime.makeMinutes(1), BFacets.MAX, BRelTime.makeMinutes(1440)));

  /**
   * Get the frequency in which to send the heartbeat message.
   * @see #frequency
   */
public BRelTime getFrequency() { return (BRelTime)get(frequency); }

  /**
   * Set the frequency in which to send the heartbeat message.
   * @see #frequency
   */
public void setFrequency(BRelTime v) { set(frequency, v, null); }

  /**
   * Slot for the timeoutThreshold property.
   * hidden property. after this many timeouts, reconnect underlying transport
   * @see #getTimeoutThreshold
   * @see #setTimeoutThreshold
   */
public static final Property timeoutThreshold = newProperty(Flags.HIDDEN, 3, BFacets.make(BFacets.MIN, 1));

  /**
   * Get the timeoutThreshold property.
   * hidden property. after this many timeouts, reconnect underlying transport
   * @see #timeoutThreshold
   */
public int getTimeoutThreshold() { return getInt(timeoutThreshold); }

  /**
   * Set the timeoutThreshold property.
   * hidden property. after this many timeouts, reconnect underlying transport
   * @see #timeoutThreshold
   */
public void setTimeoutThreshold(int v) { setInt(timeoutThreshold, v, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  /**
   * Slot for the sendHeartbeat action.
   * Action to initiate the process of sending a single heartbeat message.
   * @see #sendHeartbeat()
   */
public static final Action sendHeartbeat = newAction(0, null);

  /**
   * Invoke action sendHeartbeat
   * @see #sendHeartbeat
   */
public void sendHeartbeat() { invoke(sendHeartbeat, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BHeartbeatChannel.class);

public Type[] getServiceTypes() {
  return new Type[] { TYPE };
}

////////////////////////////////////////////////////////////////
// Life Cycle
////////////////////////////////////////////////////////////////

/**
 * Determine if this channel is ready for execution. If so, start the executor and start the
 * channel task once the connection service is ready.
 */
@Override
protected void fwStarted() {
  super.fwStarted();

  final Optional<BCloudConnectionService> ccsOpt = getConnectionService();
  // Without a usable connection service no executor is started. Later startTask and sendHeartbeat
  // calls then only log a warning.
  if (!ccsOpt.isPresent() || ccsOpt.get().isFatalFault()) {
    return;
  }

  log.finest(() -> "Heartbeat channel started");

  final BCloudConnectionService ccs = ccsOpt.get();

  // The executor must exist before the ready callback, because startTask only schedules when one
  // is present.
  startExecutor();

  ccs.registerForConnectionServiceReady(() -> {
    // This is re-checked when the callback runs, since the status may have changed after
    // registration.
    if (isOperational()) {
      startTask();
    } else {
      log.finest(() -> "Heartbeat task not started because channel is disabled");
    }
  });
}

/**
 * Check if the channel has started. If so, determine if this channel is ready for execution. Start
 * or stop channel task if property conditions are favorable.
 * @param prop the property that changed
 */
@Override
protected void fwChanged(Property prop) {
  super.fwChanged(prop);

  // Changes arriving before start are ignored, because fwStarted sets up the initial schedule.
  if (!isRunning()) {
    return;
  }

  if (prop.equals(status)) {
    log.finest(() -> "Heartbeat channel 'status' property changed");
    if (!isOperational()) {
      // Passing false lets a heartbeat already in flight finish instead of being interrupted.
      stopTask(false);
    } else {
      //verify task is running
      startTask();
    }
  } else if (prop.equals(frequency)) {
    log.finest(() -> "Heartbeat channel 'frequency' property changed");
    if (isOperational()) {
      // Stop must come first, because startTask does nothing while a future is held. The new
      // frequency only takes effect this way.
      stopTask(false);
      startTask();
    } else {
      log.finest(() -> "Heartbeat task not started because channel is not operating");
    }
  }
}

/**
 * Stop task if scheduled, and shutdown executor if not null.
 */
@Override
protected void fwStopped() {
  log.finest(() -> "Heartbeat channel stopped");

  // shutdownNow interrupts a running heartbeat, which run() then records as an interrupted fault.
  stopExecutor();

  super.fwStopped();
}

/**
 * Start a new instance of the executor service
 */
protected void startExecutor() {
  log.finest(() -> "Heartbeat channel executor started");

  // There is one worker thread, so periodic and one-time heartbeats never run at the same time. A
  // one-time call waiting up to two minutes holds back the periodic task.
  this.executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("cloudLink.channel.heartbeat"));
}

/**
 * Shutdown the executor and set to null.
 */
protected void stopExecutor() {
  if (this.executor != null) {
    log.finest(() -> "Heartbeat channel executor stopped");

    try {
      this.executor.shutdownNow();
    } finally {
      this.executor = null;
      // The future is cleared so that a later startExecutor/startTask pair schedules afresh.
      this.heartbeatTaskFuture = null;
    }
  }
}

/**
 * Schedule a new instance of the heartbeat task at the given value of the "frequency" property.
 */
protected void startTask() {
  log.finest(() -> "Heartbeat channel task started");

  if (this.executor != null) {
    if (this.heartbeatTaskFuture == null) {
      // getMinutes truncates, so 90 seconds schedules every minute. Below one minute the rate is
      // 0, which scheduleAtFixedRate rejects with IllegalArgumentException.
      int rate = getFrequency().getMinutes();
      // The first beat comes one full period after scheduling. A slow run delays later ones
      // instead of overlapping them.
      this.heartbeatTaskFuture = this.executor.scheduleAtFixedRate(this, rate, rate, TimeUnit.MINUTES);
    } else {
      log.finest("Heartbeat task start requested but it was already running");
    }
  } else {
    log.warning("Heartbeat channel task failed to start, no task executor");
  }
}

/**
 * Cancel the current scheduled or running instance of the heartbeat task, then set to null.
 */
protected void stopTask(boolean mayInterruptIfRunning) {
  log.finest(() -> "Heartbeat channel task stopped");
  if (this.heartbeatTaskFuture != null) {
    try {
      this.heartbeatTaskFuture.cancel(mayInterruptIfRunning);
    } finally {
      this.heartbeatTaskFuture = null;
    }
  } else {
    log.warning("Heartbeat stop task was skipped, no task was scheduled");
  }
}

////////////////////////////////////////////////////////////////
// Heartbeat
////////////////////////////////////////////////////////////////

/**
 * Triggers scheduleSingleHeartbeat
 */
public void doSendHeartbeat() {
  scheduleSingleHeartbeat();
}

/**
 * Task to send a message one time after a one second delay. For use by doSendHeartbeat()
 */
private ScheduledFuture<Boolean> scheduleSingleHeartbeat() {
  if (this.executor != null) {
    log.finest(() -> "Heartbeat channel one-time task started");

    // The cast is needed because this class is both Runnable and Callable, so an uncast
    // schedule(this, ...) would be ambiguous. It selects call(), whose Boolean becomes the
    // future's result.
    return this.executor.schedule((Callable<Boolean>) this, 1, TimeUnit.SECONDS);
  } else {
    log.warning("Heartbeat channel one-time task failed to start, no task executor");
    return null;
  }
}

/**
 * Implements a heartbeat message that can be sent to the cloud space.
 * @return completable future containing the result of the heartbeat
 */
public CompletableFuture<Boolean> heartbeat() {
  // make sure the handler is registered
  boolean registered = getChannelConfig().getAuthenticator(ISendHeartbeatHandler.getOperationId()).isRegistered();
  // An unregistered handler yields false, which run() reports as "Heartbeat message failed."
  // rather than as an exception.
  if (!registered) {
    return CompletableFuture.completedFuture(false);
  }

  // build a heartbeat message and queue it up on the transport
  final Optional<String> errMsg = checkChannelConfig();
  if (errMsg.isPresent()) {
    final CompletableFuture<Boolean> rv = new CompletableFuture<Boolean>();
    // Config problems reach the caller as an exceptionally completed future, so run() takes the
    // ExecutionException path and uses this text as the fault cause.
    rv.completeExceptionally(new IllegalStateException(errMsg.get()));
    return rv;
  }

  final BAbstractTransport transport = getChannelConfig().getTransport(ISendHeartbeatHandler.getOperationId());

  // make sure transport is in a state that it can send messages
  if (!transport.canSend()) {
    final CompletableFuture<Boolean> rv = new CompletableFuture<Boolean>();
    // Nothing is queued in this case.
    rv.complete(false);
    log.warning("Heartbeat message not sent because transport cannot send messages");
    return rv;
  }

  // A missing service or factory throws directly instead of through the future, and run() handles
  // it as a RuntimeException.
  BAbstractCloudLinkHandlerFactory msgFactory = getConnectionService()
          .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
          .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
          .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
  BChannelConfig config = getChannelConfig();

  ISendHeartbeatHandler heartbeatHandler = msgFactory.getMessageHandler(ISendHeartbeatHandler.class, config);

  CompletableFuture<Boolean> rv = sendMessage(heartbeatHandler, transport);

  return rv;
}

/**
 * Queue the heartbeat message to the tranport.  When response is received notify caller on result.
 * @param heartbeatHandler
 * @param transport
 * @return future
 */
private CompletableFuture<Boolean> sendMessage(ISendHeartbeatHandler heartbeatHandler, BAbstractTransport transport) {
  // set up future that will be passed to caller
  CompletableFuture<Boolean> responseFuture = new CompletableFuture<>();

  // wrap handler with message class to be queued to transport
  final MessageWrapper<IMessage> wrapper = new MessageWrapper<>(heartbeatHandler.toMessage(true), heartbeatHandler.getFuture(responseFuture), transport.getMessageRetries());

  // queue message to channel config message queue for the given transport
  AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
    // This runs with this code's own permissions, whatever the caller's.
    getChannelConfig().enqueueMessage(ISendHeartbeatHandler.getOperationId(), wrapper);
    return null;
  });

  // The transport is notified only after enqueueing, so the pending message is visible when the
  // transport looks.
  transport.notifyPending();

  return responseFuture;
}

/**
 * Check for some safety acknowledgements. Return error message if not, or optional empty if all good
 * @return message or empty
 */
private Optional<String> checkChannelConfig() {
  final StringBuilder err = checkChannelConfigCommon(HEARTBEAT_ERROR);
  // A non-empty builder means some check failed. Its last character is dropped before returning.
  return (err.length() > 0) ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
}

/**
 * Send the heartbeat message from the executor. Make sure to catch all exceptions before completing
 * @see Runnable#run()
 */
@Override
public void run() {
  CompletableFuture<Boolean> future = null;

  // Fixed once per run. Three quarters of the frequency in seconds, divided before multiplying:
  // 300 s gives 300 / 4 * 3 = 225 s, and 90 s gives 66 s.
  int timeout = getTimeout();

  // Every failure is caught here. If an exception escaped run(), scheduleAtFixedRate would
  // suppress all later periodic heartbeats.
  try {
    future = heartbeat();

    Boolean result = future.get(timeout, TimeUnit.SECONDS);

    // A null result would fail on unboxing and be handled as a RuntimeException.
    if (result) {
      // Clearing the down bit on success also ends the timeout streak.
      setStatus(BStatus.makeDown(getStatus(), false));
      setFaultCause("");
      this.timeoutCount = 0;
    } else {
      setStatus(BStatus.makeDown(getStatus(), true));
      setFaultCause("Heartbeat message failed.");
    }
  } catch (ExecutionException exExcept) {
    Throwable cause = exExcept.getCause();
    log.log(Level.WARNING, "Heartbeat send task failed with exception ", log.isLoggable(Level.FINE) ? cause : null);
    setStatus(BStatus.makeDown(getStatus(), true));
    setFaultCause(cause.getLocalizedMessage());
  } catch (InterruptedException interExcept) {
    log.warning("Heartbeat send task was interrupted");
    setStatus(BStatus.makeDown(getStatus(), true));
    setFaultCause("Heartbeat send task was interrupted");
  } catch (TimeoutException ex) {
    log.warning(() -> "Heartbeat send task timed out, no response after" + timeout + " seconds");
    setStatus(BStatus.makeDown(getStatus(), true));
    setFaultCause("Heartbeat send task timed out, no response");
    if (future != null) {
      // On a CompletableFuture, cancel completes it with CancellationException. The interrupt flag
      // has no effect.
      future.cancel(true);
    }
    // The count is pre-incremented and compared with >, so with the default threshold of 3 the
    // reconnect happens on the 4th consecutive timeout. Only success or a reconnect resets it, and
    // non-connected transports never reset it here.
    if (++this.timeoutCount > getTimeoutThreshold()) {
      BAbstractTransport transport = getChannelConfig().getTransport(ISendHeartbeatHandler.getOperationId());
      if (transport instanceof BAbstractConnectedTransport) {
        log.fine("exceeded threshold for heartbeat timeouts, reconnecting.");
        ((BAbstractConnectedTransport)transport).reconnect();
        this.timeoutCount = 0;
        this.reconnectCount++;
        // This is kept only for the spy page.
        this.reconnectTime = BAbsTime.now().getMillis();
      }
    }
  } catch (RuntimeException except) {
    log.log(Level.WARNING, "A runtime exception occurred while sending the Heartbeat message", log.isLoggable(Level.FINE) ? except : null);
    setStatus(BStatus.makeDown(getStatus(), true));
    setFaultCause(except.getLocalizedMessage());
  } catch (Error error) {
    log.log(Level.WARNING, "An error occurred while sending the Heartbeat message", log.isLoggable(Level.FINE) ? error : null);
    setStatus(BStatus.makeDown(getStatus(), true));
    setFaultCause(error.getLocalizedMessage());
  }
}

/**
 * Send a heartbeat message from a separate thread.
 * @return result of heartbeat
 * @see Callable#call()
 */
@Override
public Boolean call() throws Exception {
  CompletableFuture<Boolean> future = null;
  Boolean result = false;
  try {
    future = heartbeat();
    // The one-time send always waits a fixed two minutes, regardless of frequency.
    result = future.get(HEARTBEAT_TIMEOUT_MINUTES, TimeUnit.MINUTES);

    if (result) {
      log.info("Heartbeat one-time send task was successful");
    } else {
      log.warning("Heartbeat one-time send task failed");
    }
  } catch (ExecutionException exExcept) {
    Throwable cause = exExcept.getCause();
    log.log(Level.WARNING, "Heartbeat one-time send task failed with exception ", log.isLoggable(Level.FINE) ? cause : null);
  } catch (InterruptedException interExcept) {
    log.warning("Heartbeat one-time send task was interrupted");
  } catch (TimeoutException e) {
    log.warning(() -> "Heartbeat one-time send task timed out, no response after" + HEARTBEAT_TIMEOUT_MINUTES +" minutes");
    if (future != null) {
      future.cancel(true);
    }
  }

  // This is false on any failure. Unlike run(), it never changes status, fault cause or timeout
  // counters.
  return result;
}

@Override
public BIcon getIcon()
{
  return BIcon.make(lex.getText("HeartbeatChannel.icon"));
}

@Override
public void spy(SpyWriter out) throws Exception {
  out.startProps("Heartbeat Channel");
  {
    out.prop("Heartbeat timeout seconds", getTimeout());
    out.prop("Heartbeat timeouts", this.timeoutCount);
    out.prop("Timeout threshold", getTimeoutThreshold());
    out.prop("Timeout based reconnect attempts", this.reconnectCount);
    // This shows time 0 until the first timeout-based reconnect.
    out.prop("Last reconnect attempt time", BAbsTime.make(this.reconnectTime).encodeToString());
  }
  out.endProps();
  super.spy(out);
}
/**
 * get the number of seconds to wait after a heartbeat before determining as a timeout
 * @return seconds
 */
private int getTimeout() {
  // three quarters of the heartbeat frequency
  return getFrequency().getSeconds() / 4 * 3;
}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

private static final Logger log = Logger.getLogger("cloudLink.channel.heartbeat");

private static final String HEARTBEAT_ERROR = "Could not send heartbeat";
private static final int HEARTBEAT_TIMEOUT_MINUTES = 2;

    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture<?> heartbeatTaskFuture;
    // Counts consecutive timeouts since the last success or reconnect.
    private int timeoutCount;
    private int reconnectCount;
    private long reconnectTime;
}
