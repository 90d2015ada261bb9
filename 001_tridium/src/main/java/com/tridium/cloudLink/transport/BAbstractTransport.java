package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.queue.BAbstractMessageQueue;
import com.tridium.cloudLink.util.BCompressionMode;
import com.tridium.cloudLink.util.IResettableCompressionStream;
import com.tridium.cloudLink.util.IResettableDecompressionStream;
import com.tridium.cloudLink.util.ResettableGZIPInputStream;
import com.tridium.cloudLink.util.ResettableGZIPOutputStream;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

/**
 * BAbstractTransport provides a base/convenience class for implementing
 * transports.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "pendingMessageLimit", type = "int", defaultValue = "DEFAULT_PENDING_MESSAGES", flags = Flags.HIDDEN, facets = {@Facet(name = "BFacets.MIN", value = "1")}),
  @NiagaraProperty(name = "messageRetries", type = "int", defaultValue = "DEFAULT_MESSAGE_RETRIES", facets = {@Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "MAX_MESSAGE_RETRIES")}),
  @NiagaraProperty(name = "compression", type = "BCompressionMode", defaultValue = "BCompressionMode.none"),
  @NiagaraProperty(name = "messageThrottlingLimit", type = "int", defaultValue = "0", facets = {@Facet(name = "BFacets.MIN", value = "0"), @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE")}),
  @NiagaraProperty(name = "defaultMessageTimeout", type = "BRelTime", defaultValue = "BRelTime.make(DEFAULT_MESSAGE_TIMEOUT)", facets = {@Facet(name = "BFacets.MIN", value = "BRelTime.make(MIN_MESSAGE_TIMEOUT)"), @Facet(name = "BFacets.MAX", value = "BRelTime.make(MAX_MESSAGE_TIMEOUT)")})
})
public abstract class BAbstractTransport
  extends BAbstractService
{

//region Properties
  /**
   * The number of messages that are allowed to be queued by the transport
   * implementation.
   *
   * @return the {@link #pendingMessageLimit} property value
   */
  public int getPendingMessageLimit() { return getInt(pendingMessageLimit); }
  public void setPendingMessageLimit(int v) { setInt(pendingMessageLimit, v, null); }
  public static final Property pendingMessageLimit =
    newProperty(Flags.HIDDEN, 50, BFacets.make(BFacets.MIN, 1));

  /**
   * The disposition for message retries.
   *
   * @return the {@link #messageRetries} property value
   */
  public int getMessageRetries() { return getInt(messageRetries); }
  public void setMessageRetries(int v) { setInt(messageRetries, v, null); }
  public static final Property messageRetries = newProperty(0, 2,
    BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.MAX, 10)));

  /**
   * The compression mode for messages.
   *
   * @return the {@link #compression} property value
   */
  public BCompressionMode getCompression() { return (BCompressionMode)get(compression); }
  public void setCompression(BCompressionMode v) { set(compression, v, null); }
  public static final Property compression = newProperty(0, BCompressionMode.none, null);

  /**
   * Maximum number of messages to send per second.
   *
   * @return the {@link #messageThrottlingLimit} property value
   */
  public int getMessageThrottlingLimit() { return getInt(messageThrottlingLimit); }
  public void setMessageThrottlingLimit(int v) { setInt(messageThrottlingLimit, v, null); }
  public static final Property messageThrottlingLimit =
    newProperty(0, 0,
      BFacets.make(BFacets.make(BFacets.MIN, 0), BFacets.make(BFacets.MAX, Integer.MAX_VALUE)));

  /**
   * The time to live for messages that don't explicitly set the property.
   *
   * @return the {@link #defaultMessageTimeout} property value
   */
  public BRelTime getDefaultMessageTimeout() { return (BRelTime)get(defaultMessageTimeout); }
  public void setDefaultMessageTimeout(BRelTime v) { set(defaultMessageTimeout, v, null); }
  public static final Property defaultMessageTimeout = newProperty(0, BRelTime.make(60000L),
    BFacets.make(BFacets.make(BFacets.MIN, BRelTime.make(1000L)), BFacets.make(BFacets.MAX, BRelTime.make(300000L))));
//endregion

//region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractTransport.class);
//endregion

  @Override
  final public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    switch (x)
    {
      case 11: // started
        fwStarted();
        break;
      case 12: // stopped
        fwStopped();
        break;
      case 2: // changed
        fwChanged((Property)a);
        break;
    }

    return super.fw(x, a, b, c, d);
  }

//region Miscellaneous
  public BIcon getIcon() { return BIcon.make(lex.getText("AbstractTransport.icon")); }

  protected void fwStarted()
  {
    setupCompression();
  }

  protected void fwChanged(Property property)
  {
    if (!isRunning()) return;

    if (property.equals(compression))
      setupCompression();
  }

  protected void fwStopped() { }

  private void setupCompression()
  {
    try
    {
      switch (getCompression().getOrdinal())
      {
        case 0: // none
          compressor = null;
          break;
        case 1: // gzip
          compressor = new ResettableGZIPOutputStream();
          break;
        default:
          log.info("unknown compression type " + getCompression().encodeToString());
          break;
      }
    }
    catch (IOException ex)
    {
      log.log(Level.INFO, "unable to initialize compression for transport " + getType().getTypeName(), log.isLoggable(Level.FINE) ? ex : null);
    }

    // Decompressors are created lazily per content type in uncompressData
    if (decompressorMap == null)
    {
      decompressorMap = new HashMap<>();
      decompressorTypeMap = new HashMap<>();
      decompressorTypeMap.put(ResettableGZIPInputStream.getContentTypeExtension(), ResettableGZIPInputStream.class);
    }
  }

  public abstract String getTransportType();

  @Override
  public void started() throws Exception
  {
    super.started();

    // Setup the message delivery manager
    manager = ExecutorUtil.newSingleThreadBackgroundExecutor("cloudLink.messageDeliveryManager", 1, TimeUnit.MINUTES);

    // Setup the thread pool for handling concurrent requests with futures
    threadPool = Executors.newFixedThreadPool(Math.max(Runtime.getRuntime().availableProcessors(), MIN_THREADPOOL_THREADS));
    ((ThreadPoolExecutor)threadPool).setKeepAliveTime(500, TimeUnit.MILLISECONDS);
    ((ThreadPoolExecutor)threadPool).allowCoreThreadTimeOut(true);
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();

    manager.shutdown();
    threadPool.shutdown();
  }

  /**
   * Check to see if a given parent is legal for this component.
   *
   * @param parent The parent for which to check legality.
   * @return true if the given parent is legal
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BTransportsFolder;
  }
//endregion

//region Transport Methods/API
  /**
   * Send the given message.
   *
   * @param messageWrapper the message to send
   */
  abstract public void send(MessageWrapper<? extends IMessage> messageWrapper)
    throws IOException;

  /**
   * Returns false if this transport is currently not capable of sending messages
   * (or asynchronous request/replies).
   *
   * @return true if the transport is currently able to send messages
   */
  abstract public boolean canSend();

  /**
   * Registers a queue for use. The highest registered queue weight is tracked.
   *
   * @param queue the queue to register
   */
  public void registerQueue(BAbstractMessageQueue queue)
  {
    if (queues.contains(queue))
    {
      log.fine(() -> String.format("Attempt to register queue [%s] that has already been registered; ignoring since the queue is already in the list...", queue));
      return;
    }

    queues.add(queue);
    log.fine(() -> String.format("%s: Registered queue [%s] with weight %s", getName(), queue, queue.getWeight()));
    if (queue.getWeight() > maxWeight) maxWeight = queue.getWeight();
  }

  /**
   * Deregisters a queue from use. !! Queues should be deregistered only if their
   * connection status changes in such a way that the transport can be sure that
   * a queue can or will always be empty. Be careful with this !!
   *
   * @param queue the queue to deregister
   */
  public void deregisterQueue(BAbstractMessageQueue queue)
  {
    if (queues.remove(queue) && (queue.getWeight() == maxWeight))
    {
      maxWeight = 0;
      for (BAbstractMessageQueue msgQueue : queues)
        if (msgQueue.getWeight() > maxWeight) maxWeight = msgQueue.getWeight();
      log.fine(() -> String.format("%s: Deregistered queue [%s] with weight %s", getName(), queue, queue.getWeight()));
    }
  }

  /**
   * Checks if the given queue is registered.
   *
   * @param queue - the queue being checked for registration
   * @return true if the queue is currently registered; false otherwise.
   */
  public boolean isQueueRegistered(BAbstractMessageQueue queue)
  {
    return queues.contains(queue);
  }

  /**
   * Signals that some queue has pending messages.
   */
  public void notifyPending()
  {
    messageControlLock.lock();
    if (!activeMessages)
    {
      activeMessages = true;
      messageControlLock.unlock();
      manager.execute(this::sendMessages);
    }
    else
    {
      messageControlLock.unlock();
    }
  }

  /**
   * Thread-safe message compression
   *
   * @param payload - the serialized, human-readable representation of the data to send
   * @param messageId - A unique identifier for the message
   * @return byte[] - returns a compressed byte[] payload
   */
  public synchronized byte[] compressData(byte[] payload, String messageId)
  {
    if (compressor == null) return payload;

    try
    {
      compressor.write(payload);
      compressor.finish();
      return compressor.toCompressedByteArray();
    }
    catch (IOException ex)
    {
      // The transport is unable to resolve issues around compressing messages for some reason, so just log it
      log.log(Level.WARNING, String.format("%s: Error compressing message %s", getName(), messageId), log.isLoggable(Level.FINE) ? ex : null);
      return payload;
    }
    finally
    {
      try
      {
        compressor.reset();
      }
      catch (IOException ex)
      {
        log.log(Level.WARNING, String.format("%s: Error resetting compressor after message %s", this, messageId), log.isLoggable(Level.FINE) ? ex : null);
      }
    }
  }

  /**
   * Thread-safe message decompression
   *
   * @param type - the content type extension of the payload
   * @param payload - the compressed payload
   * @param messageId - the messageId associated with the payload
   * @return the uncompressed bytes, or the given payload if decompression fails
   */
  synchronized protected byte[] uncompressData(String type, byte[] payload, String messageId)
  {
    try
    {
      IResettableDecompressionStream decompressor;
      if (decompressorMap.get(type) == null)
      {
        decompressor = new ResettableGZIPInputStream(payload);
        decompressorMap.put(type, decompressor);
      }
      else
      {
        decompressor = decompressorMap.get(type);
        decompressor.reset(payload);
      }

      int result;
      byte[] buff = new byte[payload.length * 4];
      int len = 0;
      while ((result = decompressor.read(buff, len, buff.length - len)) != -1)
      {
        len += result;

        // Resize the buffer
        if (len == buff.length) buff = Arrays.copyOf(buff, buff.length * 2);
      }

      return Arrays.copyOf(buff, len);
    }
    catch (IOException ex)
    {
      log.log(Level.WARNING, String.format("%s: Error decompressing message %s", this, messageId), log.isLoggable(Level.FINE) ? ex : null);
      return payload;
    }
  }

  /**
   * Returns the compression method type's extension for use in the message contentType
   *
   * @return either an empty string for no compression or some other value dependent on the compressor specified in the settings
   */
  public String getCompressionExtension()
  {
    return compressor == null ? "" : compressor.getContentTypeExtension();
  }
//endregion

//region Helper Methods
  /**
   * Computes the disabled, down and fault bits from this transport and its
   * connection service, and updates the status if it changed.
   */
  @Override
  final public void updateStatus()
  {
    int newStatus = getStatus().getBits();

    Optional<BCloudConnectionService> cloudConnectionService = getConnectionService();
    BStatus parentStatus = cloudConnectionService.isPresent() ? cloudConnectionService.get().getStatus() : BStatus.ok;

    if (!getEnabled() || parentStatus.isDisabled())
    {
      newStatus |= BStatus.DISABLED;
    }
    else
    {
      newStatus &= ~BStatus.DISABLED;
    }

    if ((this instanceof BAbstractConnectedTransport && !((BAbstractConnectedTransport)this).isConnected()) || parentStatus.isDown())
    {
      newStatus |= BStatus.DOWN;
    }
    else
    {
      newStatus &= ~BStatus.DOWN;

      // The transport is up - restart the manager thread if necessary to send outstanding messages
      if (activeMessages && !activeManager)
      {
        manager.execute(this::sendMessages);
      }
    }

    if (fatalFault || configFault || parentStatus.isFault())
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      newStatus &= ~BStatus.FAULT;
    }

    // Avoid updating unless needed.
    if (oldStatus == newStatus) return;

    setStatus(BStatus.make(newStatus));
    oldStatus = newStatus;
  }

  protected Optional<BCloudConnectionService> getConnectionService()
  {
    BComplex parent = getParent();
    while (parent != null)
    {
      if (parent instanceof BCloudConnectionService) return Optional.of((BCloudConnectionService)parent);
      parent = parent.getParent();
    }
    return Optional.empty();
  }

  /**
   * Pulls messages from the registered queues in turn and sends them via the
   * transport. Tracks the total number of messages pending and exits when the
   * limit is reached.
   */
  private void sendMessages()
  {
    log.finer(() -> String.format("%s: Entering sendMessages", this));

    if (queues.isEmpty())
    {
      log.config(() -> String.format("%s: sendMessages called with no message queues registered.", this));
      messageControlLock.lock();
      if (activeMessages) activeMessages = false;
      messageControlLock.unlock();
      return;
    }
    else if (!canSend())
    {
      log.config(() -> String.format("%s: sendMessages called while transport is unavailable.", this));
      return;
    }

    // Mark the manager active
    // (don't want to lock and unlock within the loop)
    messageControlLock.lock();
    activeManager = true;
    messageControlLock.unlock();

    int emptyCount = 0;
    try
    {
      while (pendingMessages < getPendingMessageLimit())
      {
        if (getMessageThrottlingLimit() > 0)
        {
          long now = Clock.ticks();
          if (messageWindowEnd < now)
          {
            //not within the last message bucket window - set a new one.
            messageWindowEnd = now + 1000;
            messageWindowCount = 0;
          }

          if (messageWindowCount >= getMessageThrottlingLimit())
          {
            //we hit the window limit - wait for the rest of the window
            try
            {
              long sleepTime = messageWindowEnd - now;
              log.fine(() -> String.format("%s: Message throttling window full; sleeping for %s ms", this, sleepTime));
              Thread.sleep(sleepTime);
              messageWindowEnd += 1000;
              messageWindowCount = 0;
            }
            catch (InterruptedException e)
            {
              return;
            }
          }
        }

        // Visit the registered queues round-robin; currentWeight counts down
        // from maxWeight once per full pass over the queues.
        lastQueueIndex = ++lastQueueIndex % queues.size();

        if (lastQueueIndex == 0)
        {
          currentWeight--;
          if (currentWeight <= 0) currentWeight = maxWeight;
        }

        MessageWrapper<? extends IMessage> msg = queues.get(lastQueueIndex).pullMessage();

        if (msg == null)
        {
          emptyCount++;

          // If nothing remains, clear the active flag and surrender the thread
          if (emptyCount == queues.size())
          {
            // Confirm there are no messages left in all of the queues (requires a synchronized lock)
            messageControlLock.lock();
            if (queues.stream().anyMatch(q -> !q.isEmpty()))
            {
              messageControlLock.unlock();
              emptyCount = 0;
              continue;
            }

            activeMessages = false;
            messageControlLock.unlock();
            break;
          }
        }
        else
        {
          emptyCount = 0;

          messageCount += 1;
          messageControlLock.lock();
          pendingMessages++;
          messageControlLock.unlock();
          messageWindowCount++;

          final MessageWrapper<? extends IMessage> messageWrapper = msg;
          final BAbstractMessageQueue queue = queues.get(lastQueueIndex);

          try
          {
            AccessController.doPrivileged((PrivilegedExceptionAction<Object>)() ->
            {
              log.finer(() -> String.format("%s: Sending message id %s", this, messageWrapper.getMessageId()));
              try
              {
                messageWrapper.getTransportFuture().whenCompleteAsync((resp, err) ->
                {
                  messageControlLock.lock();
                  pendingMessages--;
                  messageControlLock.unlock();

                  // Reawaken the message manager to pull and send newly queued messages, if possible
                  if (!activeManager && activeMessages && pendingMessages <= getPendingMessageLimit() / 2)
                  {
                    manager.execute(this::sendMessages);
                  }

                  if (err == null)
                  {
                    // Remove it from the queue and complete the future
                    queue.dequeueMessage(messageWrapper.getMessageId());
                    messageWrapper.getMessageFuture().complete(resp);
                  }
                  else
                  {
                    checkRetry(messageWrapper, queue, err);
                  }
                }, threadPool);

                // Hand message to underlying transport.
                send(messageWrapper);
              }
              catch (Exception ex)
              {
                log.warning(() -> String.format("%s: Error passing message %s to transport, %s", this, messageWrapper.getMessageId(), ex));
                messageControlLock.lock();
                pendingMessages--;
                messageControlLock.unlock();
                checkRetry(messageWrapper, queue, ex);
              }

              return null;
            });
          }
          catch (PrivilegedActionException err)
          {
            // Remove it from the queue and complete the future with the error
            queue.dequeueMessage(messageWrapper.getMessageId());
            messageWrapper.getMessageFuture().completeExceptionally(err.getException());
          }
        }
      }
    }
    finally
    {
      messageControlLock.lock();
      activeManager = false;
      messageControlLock.unlock();
      log.finer(() -> String.format("%s: Exiting sendMessages", this));
    }
  }

  private void checkRetry(final MessageWrapper<? extends IMessage> messageWrapper, final BAbstractMessageQueue queue, Throwable err)
  {
    if (messageWrapper.canRetry() && retriableError(err))
    {
      // Send again if the wrapper is allowed additional retries and we encountered a retriable error.
      log.config(() -> String.format("%s: Retrying message %s", this, messageWrapper.getMessageId()));

      queue.retryMessage(messageWrapper.getMessageId());
      if (!activeManager)
        manager.execute(this::sendMessages);
    }
    else
    {
      log.fine(() -> String.format("%s: Retry count exhausted for %s; message failed.", this, messageWrapper.getMessageId()));
      queue.dequeueMessage(messageWrapper.getMessageId());
      messageWrapper.getMessageFuture().completeExceptionally(err);
    }
  }

  /**
   * Returns whether or not the throwable is a retriable error based on the transport implementation.
   * The default is any Error is retriable.
   *
   * @param err The error from attempting to handle a message.
   * @return True if the error is retriable, false otherwise.
   */
  protected boolean retriableError(Throwable err)
  {
    return true;
  }
//endregion

//region Fields
  protected boolean fatalFault;
  protected boolean configFault;

  private final CopyOnWriteArrayList<BAbstractMessageQueue> queues = new CopyOnWriteArrayList<>();
  private int maxWeight;
  private int currentWeight;
  private int pendingMessages;
  private int lastQueueIndex = -1;
  private int oldStatus;

  private long messageCount;
  private int messageWindowCount;
  private long messageWindowEnd;

  private boolean activeMessages;
  private boolean activeManager;

  private IResettableCompressionStream compressor;
  protected Map<String, Class<?>> decompressorTypeMap;
  private Map<String, IResettableDecompressionStream> decompressorMap;

  private ExecutorService manager;
  protected ExecutorService threadPool;

  private static final ReentrantLock messageControlLock = new ReentrantLock();

  private static final int MIN_THREADPOOL_THREADS = 4;

  protected static final Logger log = Logger.getLogger("cloudLink.transport");
  private static final Lexicon lex = Lexicon.make("cloudLink");
//endregion
}
