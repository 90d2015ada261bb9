package com.tridium.cloudLink.channel;

import com.tridium.authn.BAuthenticationService;
import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.command.BCommandContainer;
import com.tridium.cloudLink.command.BCommandStatus;
import com.tridium.cloudLink.command.BNullCommandContainer;
import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.cloudLink.msg.IRegisterCommandsHandler;
import com.tridium.cloudLink.queue.BAbstractCommandQueue;
import com.tridium.cloudLink.queue.BInMemoryCommandQueue;
import com.tridium.cloudLink.security.BCloudAuthenticationScheme;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;

/**
 * {@code BCommandsChannel} receives command requests from the cloud and
 * executes them on behalf of the cloud.
 *
 * Once the cloud connection service is ready, the channel sends a message
 * registering the known command ids with the cloud.
 *
 * Requests are queued on the child {@link BAbstractCommandQueue}s by priority
 * and executed one at a time, each limited by the command timeout.
 */
@NiagaraType
@NiagaraProperties(
{
  @NiagaraProperty(
    name = "channelType",
    type = "BString",
    defaultValue = "BString.make(CLOUD_LINK_CHANNEL_COMMAND)",
    override = true,
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "commands",
    type = "BCommandContainer",
    defaultValue = "new BNullCommandContainer()"
  ),
  @NiagaraProperty(
    name = "commandTimeout",
    type = "BRelTime",
    defaultValue = "BRelTime.makeMinutes(1)"
  ),
  @NiagaraProperty(
    name = "defaultCommandQueue",
    type = "BAbstractCommandQueue",
    defaultValue = "new BInMemoryCommandQueue()"
  ),
  @NiagaraProperty(
    name = "forgeCommandQueue",
    type = "BAbstractCommandQueue",
    defaultValue = "new BInMemoryCommandQueue()",
    flags = Flags.READONLY | Flags.HIDDEN
  )
})
public class BCommandsChannel
  extends BAbstractClientChannel
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public static final Property channelType = newProperty(Flags.READONLY, BString.make("Command"),
      null);

  /**
   * Slot for the {@code commands} property.
   * Resource commands.
   */
  public static final Property commands = newProperty(0, new BNullCommandContainer(),
      null);

  /**
   * Get the commands, slot for the {@code commands} property.
   * @see #commands
   */
  public BCommandContainer getCommands() { return (BCommandContainer)get(commands); }

  /**
   * Set the commands.
   * @see #commands
   */
  public void setCommands(BCommandContainer v) { set(commands, v, null); }

  /**
   * The commandTimeout property determines the timeout for a given command
   * to either complete execution or the timer to roll over.
   * Once this timer expires, the command is considered to have timed out
   * and a new command may be executed.
   */
  public static final Property commandTimeout = newProperty(0, BRelTime.makeMinutes(1), null);

  /**
   * Get the {@code commandTimeout} property.
   * @see #commandTimeout
   */
  public BRelTime getCommandTimeout() { return (BRelTime)get(commandTimeout); }

  /**
   * Set the {@code commandTimeout} property.
   * @see #commandTimeout
   */
  public void setCommandTimeout(BRelTime v) { set(commandTimeout, v, null); }

  /**
   * The default command queue, an in-memory queue by default.
   */
  public static final Property defaultCommandQueue = newProperty(0, new BInMemoryCommandQueue(), null);

  /**
   * Get the {@code defaultCommandQueue} property.
   * @see #defaultCommandQueue
   */
  public BAbstractCommandQueue getDefaultCommandQueue() { return (BAbstractCommandQueue)get(defaultCommandQueue); }

  /**
   * Set the {@code defaultCommandQueue} property.
   * @see #defaultCommandQueue
   */
  public void setDefaultCommandQueue(BAbstractCommandQueue v)
  {
    set(defaultCommandQueue, v, null);
  }


//region hidden command queues
  /**
   * "Forge" priority command queue. This is a special, read-only and hidden
   * queue whose priority is set to 0 when the channel starts.
   */
  public static final Property forgeCommandQueue = newProperty(
    Flags.READONLY | Flags.HIDDEN, new BInMemoryCommandQueue(), null);

  /**
   * Get the {@code forgeCommandQueue} property.
   * @see #forgeCommandQueue
   */
  public BAbstractCommandQueue getForgeCommandQueue() { return (BAbstractCommandQueue)get(forgeCommandQueue); }

  /**
   * Set the {@code forgeCommandQueue} property.
   * @see #forgeCommandQueue
   */
  public void setForgeCommandQueue(BAbstractCommandQueue v) { set(forgeCommandQueue, v, null); }
//endregion

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandsChannel.class);

  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("cloudLink.channel.command");

  private static final String COMMAND_ERROR = "Command channel configuration";

  private boolean commandsRegistered;

  //thread pool used to manage timer and queue
  private ExecutorService executor;
  private ExecutorService manager;

  //queues that are mapped to the hierarchy
  private BAbstractCommandQueue[] orderedQueues;

//region Life cycle
  @Override
  protected void fwStarted()
  {
    super.fwStarted();

    // Assumes a connection service is present. On a fatal fault none of the setup below runs, so
    // the queue order and both executors stay null.
    if (!((BCloudConnectionService)getConnectionService().get()).isFatalFault())
    {
      // Adds the cloud authentication scheme only if none exists, so later starts leave the
      // existing one alone.
      ensureCommandAuthenticationInfrastructure();

      //set the forge priority to ensure the queue is setup properly
      getForgeCommandQueue().setPriority(0);

      // Runs after the forge priority is set, so the sort places the forge queue by its priority
      // of 0.
      updatePriorityQueues();

      //create manager and executor threads.
      manager = ExecutorUtil.newSingleThreadBackgroundExecutor("cloudLink.commandManager", 1, TimeUnit.MINUTES);
      // Two single-thread executors: the manager runs executeCommand and enforces the timeout,
      // while the executor runs the command body. A single thread could not wait on itself with a
      // timeout.
      executor = ExecutorUtil.newSingleThreadBackgroundExecutor("cloudLink.commandExecutor", 1, TimeUnit.MINUTES);
    }
  }

  @Override
  protected void fwStopped()
  {
    super.fwStopped();

    //shutdown executor threads.
    if (manager != null)
    {
      // shutdown() lets tasks already submitted finish and does not interrupt a running command.
      // Both fields are null when start was skipped on a fatal fault.
      manager.shutdown();
    }
    if (executor != null)
    {
      executor.shutdown();
    }
  }

  @Override
  public void changed(Property prop, Context cx)
  {
    handleChange(prop);
  }

  public void added(Property prop, Context context)
  {
    handleChange(prop);
  }

  public void removed(Property prop, BValue oldValue, Context context)
  {
    handleChange(prop);
  }
//endregion

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("CommandsChannel.icon"));
  }

  /**
   * The command channel is interested in dynamic property changes
   * that involve the command queues.
   *
   * When a command queue is dynamically added or removed, update
   * the order of the queues.
   *
   * @param prop The property that has changed.
   */
  private void handleChange(Property prop)
  {
    if (!isRunning())
    {
      return;
    }

    // Only dynamic slots whose type is a BAbstractCommandQueue, at any depth, cause a reorder.
    // Replacing the frozen default or forge queue is not a dynamic change.
    if (prop.isDynamic() && prop.getType().is(BAbstractCommandQueue.TYPE))
    {
      updatePriorityQueues();
    }
  }

  /**
   * Adds a BCloudAuthenticationScheme to the authentication service
   * if none is present.
   */
  private static void ensureCommandAuthenticationInfrastructure()
  {
    BAuthenticationService authService = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE).as(BAuthenticationService.class);
    BAuthenticationScheme[] schemes = (BAuthenticationScheme[]) authService.getAuthenticationSchemes().getChildren(BCloudAuthenticationScheme.class);

    if (schemes.length == 0)
    {
      authService.getAuthenticationSchemes().add("cloudAuthenticationScheme", new BCloudAuthenticationScheme());
    }
  }


  @Override
  public void descendantsStarted() throws Exception
  {
    super.descendantsStarted();

    if (!((BCloudConnectionService)getConnectionService().get()).isFatalFault())
    {
      // Routes are set up only after all children have started, and registration waits until the
      // connection service reports ready.
      getCommands().setupRoutes();

      getConnectionService().ifPresent(ccs ->
        ccs.registerForConnectionServiceReady(this::registerCommands)
      );
    }
  }

  /**
   * Re-order the command queue priorities.
   * This method should be called when a command queue is dynamically added or removed.
   */
  public void updatePriorityQueues()
  {
    //get command queues added to this service
    orderedQueues = getChildren(BAbstractCommandQueue.class);

    //sort queues by priority
    Arrays.sort(orderedQueues, Comparator.comparingInt(BAbstractCommandQueue::getPriority));
  }

  /**
   * Enqueue a command request on a queue.
   * If the request fits on the queue, then the manager and executor
   * are notified so that execution may take place.
   * @param request The request to enqueue.
   */
  public Future<?> enqueue(CommandRequest request)
  {
    //get the priority of the request.
    int priority = request.getPriority();

    // orderedQueues is sorted by ascending priority, so scanning from the end picks the highest
    // queue priority not above the request's. With queues at 0, 5 and 10, a request at 7 goes to 5
    // and a request at 12 goes to 10.
    BAbstractCommandQueue targetQueue = null;
    //look through queues and add them appropriately
    for (int lcv = orderedQueues.length - 1; lcv >= 0; lcv--)
    {
      if (orderedQueues[lcv].getPriority() <= priority)
      {
        // Found the queue at or below the requested priority
        targetQueue = orderedQueues[lcv];
        break;
      }
    }

    // A request below every queue, for example -3 with queues at 0, 5 and 10, falls back to the
    // queue with the smallest priority. With no queues at all, the request is rejected below.
    if (targetQueue == null && orderedQueues.length > 0)
    {
      // Priority was lower than the list, so use the lowest priority available
      targetQueue = orderedQueues[0];
    }

    //attempt to enqueue request and notify the manager.
    if (targetQueue != null && targetQueue.enqueue(request))
    {
      // Unless the request suppresses status responses, immediately send a
      // status response for the queued command.

      final CommandRequest req = request;
      final BAbstractCommandQueue q = targetQueue;

      log.finer(String.format("CommandChannel enqueued command: commandId=[%s], priority=[%d]",
          req.getCommandId(), q.getPriority()));

      if (!request.getSuppressStatusResponse())
      {
        log.finer(() -> String.format("CommandChannel sending enqueued response for command: commandId=[%s], timestamp=[%d]",
            req.getCommandId(), BAbsTime.now().getMillis()));

        // Code 100 is sent as soon as the request is queued, before it runs, unless the request
        // suppresses status responses.
        getCommands().sendError(request, 100);
      }

      log.finer(() -> String.format("CommandChannel enqueue notifying manager: commandId=[%s]",
          req.getCommandId()));

      // Submits one manager task per queued request. Each task takes whatever request is next in
      // queue order, which need not be this one.
      final Future<?> task = manager.submit(this::executeCommand);

      log.finer(() -> String.format("CommandChannel enqueue exiting: commandId=[%s]",
          req.getCommandId()));

      return task;
    }
    else
    {
      // Code 140 is sent when no queue exists or the chosen queue refuses the request.
      getCommands().sendError(request, 140);
      log.warning(() -> String.format("Unable to enqueue command: commandName=[%s], priority=[%d], commandId=[%s]",
          request.getCommand().getName(), priority, request.getCommandId()));

      // The returned future has already failed, so get() on it throws ExecutionException, matching
      // the success path's return type.
      CompletableFuture<?> result = new CompletableFuture<>();
      result.completeExceptionally(new Exception("Unable to enqueue command, queue unavailable. " + request.getCommandId()));
      return result;
    }
  }

  public boolean isCommandsRegistered()
  {
    return commandsRegistered;
  }

  /**
   * Takes the next pending request from the ordered queues and executes
   * it, waiting at most the command timeout for it to finish.
   */
  private void executeCommand()
  {
    //get the next pending command.
    CommandRequest req = null;
    BAbstractCommandQueue comQ = null;

    // Queues are checked from the lowest priority value upward, so the forge queue at 0 is checked
    // first unless another queue has a negative priority.
    for (BAbstractCommandQueue queue : orderedQueues)
    {
      req = queue.getNextToExecute();

      //if there is a request to execute, break and process the request
      if (req != null)
      {
        comQ = queue;
        break;
      }
    }

    //if there was not a new request, then return
    if (req == null)
    {
      log.info("executeCommand was invoked but no pending commands were found.");
      return;
    }

    final CommandRequest request = req;
    final BAbstractCommandQueue commandQueue = comQ;

    log.finer(() -> String.format("CommandChannel executing command: commandId=[%s], priority=[%d]",
        request.getCommandId(), commandQueue.getPriority()));

    //create the future to execute the command.
    //the request is executed on a separate thread.
    final Future<?> future = executor.submit(request::execute);

    //notify request that execution is starting
    request.setStatus(BCommandStatus.Executing);

    CompletableFuture<Boolean> responseFuture = null;

    try
    {
      //wait for the future to complete
      log.finer(() -> String.format("CommandExecutor waiting for command to finish: commandId=[%s]",
          request.getCommandId()));

      // The default timeout of one minute waits up to 60000 ms. The single manager thread is
      // blocked for this time, so no other command starts meanwhile.
      future.get(getCommandTimeout().getMillis(), TimeUnit.MILLISECONDS);

      log.finer(() -> String.format("CommandExecutor command finished: commandId=[%s]",
          request.getCommandId()));

      //execution completed as expected
      if (!request.getSuppressStatusResponse())
      {
        // Only a normal completion honours suppression. Timeout, interrupt and exception statuses
        // are always sent.
        responseFuture = getCommands().sendStatusEvent(request, 110);
      }
    }
    catch (TimeoutException ex)
    {
      //the command timed out
      final CommandRequest msg = request;
      log.info(() -> String.format("Cloud command timeout occurred: commandId=[%s]",
          msg.getCommandId()));
      // cancel(true) only interrupts the executor thread. The command stops only if it responds to
      // interruption.
      future.cancel(true);
      responseFuture = getCommands().sendStatusEvent(request, 130);
    }
    catch (InterruptedException ex)
    {
      //the main thread was interrupted while waiting for the command to be completed
      final CommandRequest msg = request;
      log.warning(() -> String.format("Cloud command control thread interrupted while command was executing: commandId=[%s]",
          msg.getCommandId()));
      future.cancel(true);
      // The same code 140 is also sent when a request cannot be queued.
      responseFuture = getCommands().sendStatusEvent(request, 140);
      // Restores the interrupt flag cleared by get(), so the manager thread still sees it.
      Thread.currentThread().interrupt();
    }
    catch (ExecutionException ex)
    {
      //an unhandled exception occurred during the execution of the command
      final CommandRequest msg = request;
      // The stack trace is attached only when FINE logging is enabled.
      log.log(Level.WARNING, String.format("Cloud command threw an exception: commandId=[%s], messageId=[%s], exception=[%s]",
          msg.getCommandId(), msg.getMessageId(), ex), log.isLoggable(Level.FINE) ? ex : null);
      responseFuture = getCommands().sendStatusEvent(request, 120);
    }

    //notify that the status of the command is done.
    request.setStatus(BCommandStatus.Done);

    //if there was a message reply, then wait for that response to be sent
    if (responseFuture != null)
    {
      responseFuture.whenComplete((resp, err) ->
      {
        if (err != null)
        {
          final CommandRequest msg = request;
          log.warning(() -> "Failed to send command completion message: commandId=[" + msg.getCommandId() + ']');
          commandQueue.dequeue(request);
        }
        else
        {
          // The request is removed once its status message was sent, as it is above when sending
          // fails, so a Done request holds no place in its queue.
          if (!commandQueue.dequeue(request))
          {
            final CommandRequest msg = request;
            log.info(() -> "Unable to find command request in expected queue: commandId=[" + msg.getCommandId() + ']');
          }

          final CommandRequest msg = request;
          log.fine(() -> String.format("Command completion message sent successfully: commandId=[%s], timestamp=[%d]",
              msg.getCommandId(), BAbsTime.now().getMillis()));
        }
      });
    }
    else
    {
      //otherwise dequeue the request
      commandQueue.dequeue(request);

      final CommandRequest msg = request;
      log.finer(() -> "CommandExecutor command dequeued: commandId=[" + msg.getCommandId() + ']');
    }

    log.finer(() -> String.format("CommandExecutor executeCommand exiting: commandId=[%s]",
        request.getCommandId()));
  }

  /**
   * Registers all known command ids with the cloud.
   * Called once the cloud connection service is ready.
   */
  public void registerCommands()
  {
    Set<String> commands = getCommands().getCommandIds();

    //if there were no commands found, don't bother registering
    if (commands.isEmpty())
    {
      // Nothing is sent and commandsRegistered keeps its previous value.
      log.config("no commands found to register");
      return;
    }

    //check cloud configuration
    Optional<String> errMsg = checkChannelConfig();
    if (errMsg.isPresent())
    {
      log.info("unable to register commands: " + errMsg.get());
      return;
    }

    //create register commands message
    BAbstractTransport transport = getChannelConfig().getTransport(IRegisterCommandsHandler.getOperationId());

    // Throws IllegalStateException if the connection service or a factory for this platform and
    // transport type cannot be found.
    BAbstractCloudLinkHandlerFactory msgFactory =
        ((BCloudConnectionService)getConnectionService().orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
        .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    // Get the register commands handler from the factory
    IRegisterCommandsHandler commandHandler = msgFactory.getMessageHandler(IRegisterCommandsHandler.class, getChannelConfig());

    for (String command : commands)
    {
      commandHandler.add(command);
    }

    CompletableFuture<Boolean> future = new CompletableFuture<>();
    // The callback is attached before the future is handed to the handler. On error the flag keeps
    // its previous value; otherwise it takes the response value as is.
    future.whenComplete((resp, err) ->
    {
      //log a failure, otherwise record the registration result
      if (err != null)
      {
        log.log(Level.INFO, "unable to register commands: ", log.isLoggable(Level.FINE) ? err : null);
      }
      else
      {
        commandsRegistered = resp;
      }
    });

    //send request to the cloud
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(commandHandler.toMessage(true), commandHandler.getFuture(future),
        transport.getMessageRetries());
    // Enqueues with this code's own permissions rather than those of the thread that triggered
    // registration.
    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      getChannelConfig().enqueueMessage(IRegisterCommandsHandler.getOperationId(), wrapper);
      return null;
    });

    // Wakes the transport only after the message is queued, so the pending message is there to be
    // picked up.
    transport.notifyPending();
  }

  private Optional<String> checkChannelConfig()
  {
    StringBuilder err = checkChannelConfigCommon(COMMAND_ERROR);
    // Drops the last character of the collected text. An empty builder means the configuration
    // check passed.
    return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
  }
}
