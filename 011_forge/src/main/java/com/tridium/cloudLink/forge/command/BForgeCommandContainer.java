package com.tridium.cloudLink.forge.command;

import com.tridium.authn.BAuthenticationService;
import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.channel.BCommandsChannel;
import com.tridium.cloudLink.command.BCommand;
import com.tridium.cloudLink.command.BCommandContainer;
import com.tridium.cloudLink.command.CommandEvent;
import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.cloudLink.forge.auth.BSystemRegistrationState;
import com.tridium.cloudLink.forge.channel.IForgeChannelConfig;
import com.tridium.cloudLink.msg.IRegisterCommandsHandler;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.queue.BInMemoryCommandQueue;
import com.tridium.cloudLink.security.BCloudAuthenticationScheme;
import com.tridium.cloudLink.security.BCloudCallbackHandler;
import com.tridium.cloudLink.security.BCloudRoleMappings;
import com.tridium.cloudLink.security.BCloudTrustManager;
import com.tridium.cloudLink.security.BJwksTrustMapping;
import com.tridium.cloudLink.security.BRoleMapping;
import com.tridium.cloudLink.security.BUserMapping;
import com.tridium.cloudLink.security.CloudSession;
import com.tridium.cloudLink.transport.AmqpMessage;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageCallback;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.session.SessionManager;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * BCommandContainer implementation for Forge remote commands.
 *
 */
@NiagaraType
public final class BForgeCommandContainer extends BCommandContainer implements IMessageCallback
{
//region BajaObject Overrides
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BForgeCommandContainer.class);

//endregion BajaObject Overrides

  // route -> (command name -> command)
  private Map<String, Map<String, BIForgeCommand>> commandMap;

//region Lifecycle
  /**
   * Overridden to add trust mapping and user mapping if necessary.
   */
  @Override
  public void started()
    throws Exception
  {
    // Runs on every start; the checks in ensureForgeAuthentication leave existing mappings, users
    // and queues in place.
    super.started();
    ensureForgeAuthentication();
  }

  @Override
  public void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();
    final BCommandsChannel channel = getChannel();
    if ( channel == null )
    {
      return;
    }

    // If the register-commands authenticator is not yet registered, listen for its
    // registrationState property. registerCommands runs every time that property changes to
    // registered, not only the first time.
    BAbstractClientAuthenticator authenticator = channel.getChannelConfig()
      .getAuthenticator(IRegisterCommandsHandler.getOperationId());
    if ( !authenticator.isRegistered() )
    {
      Subscriber.make( event -> {
        if( event.getId() != BComponentEvent.PROPERTY_CHANGED )
        {
          return;
        }
        if( !"registrationState".equals(event.getSlotName())) {
          return;
        }

        if (BSystemRegistrationState.registered.equals(event.getValue()))
        {
          channel.registerCommands();
        }
      } ).subscribe( authenticator );
    }
  }

  @Override
  public void added(Property property, Context context)
  {
    super.added(property, context);

    // Children added before the component is running are not handled here; populateCommandMap
    // picks them up from the children list.
    if (!isRunning())
    {
      return;
    }

    if (property.getType().is(BIForgeCommand.TYPE))
    {
      BIForgeCommand newCommand = (BIForgeCommand)get(property).as(BIForgeCommand.class);
      final String route = newCommand.getRoute();
      // The first command on a new route registers this container as the transport callback for
      // that route and re-registers commands. Unlike populateCommandMap, a duplicate name on an
      // existing route replaces the earlier command without a warning.
      if (!commandMap.containsKey(route))
      {
        final BCommandsChannel commandChannel = getChannel();
        final BAbstractConnectedTransport transport = ((BAbstractConnectedTransport)
                                                      (commandChannel.getChannelConfig()
                                                                    .getTransport(IRegisterCommandsHandler.getOperationId()))
                                                        .as(BAbstractConnectedTransport.class));
        transport.addMessageCallback(route, this);
        commandMap.put(route, new HashMap<>());
        commandChannel.registerCommands();
      }
      commandMap.get(route).put(newCommand.getCommandName(), newCommand);
    }
  }

  /**
   * Registers this container as the message callback for every known route on the
   * register-commands transport.
   */
  public void setupRoutes()
  {
    final BCommandsChannel commandChannel = getChannel();
    final BAbstractConnectedTransport transport = ((BAbstractConnectedTransport)
                                                    (commandChannel.getChannelConfig()
                                                                   .getTransport(IRegisterCommandsHandler.getOperationId()))
                                                      .as(BAbstractConnectedTransport.class));
    populateCommandMap();
    for (Map.Entry<String, Map<String, BIForgeCommand>> entry : commandMap.entrySet())
    {
      transport.addMessageCallback(entry.getKey(), this);
    }
  }

  /**
   * Returns the route keys, not command names, as the map's live key set, so routes added later in
   * added() appear in it.
   */
  public Set<String> getCommandIds()
  {
    populateCommandMap();
    return commandMap.keySet();
  }

  /**
   * The map is built only once. Later calls return at once, so commands added afterwards reach the
   * map only through added().
   */
  private void populateCommandMap()
  {
    if (commandMap != null)
    {
      return;
    }
    commandMap = new HashMap<>();

    // populate the command map
    for (BIForgeCommand command : getChildren(BIForgeCommand.class))
    {
      if (!commandMap.containsKey(command.getRoute()))
      {
        commandMap.put(command.getRoute(), new HashMap<>());
      }

      Map<String, BIForgeCommand> subMap = commandMap.get(command.getRoute());
      // On a duplicate route and command name, the child found first keeps the slot; later ones
      // are logged and skipped.
      if (subMap.containsKey(command.getCommandName()))
      {
        log.warning(() -> String.format("Command route collision for %s %s, for %s and %s, skipping",
                                        command.getRoute(),
                                        command.getCommandName(),
                                        ((BComponent)command).getSlotPath(),
                                        ((BComponent)subMap.get(command.getCommandName())).getSlotPath()));
      }
      else
      {
        //noinspection ConstantConditions
       commandMap.get(command.getRoute()).put(command.getCommandName(), command);
      }
    }
  }

//endregion Lifecycle

//region IMessageCallback Implementation
  @Override
  public void onMessage(IMessage message)
  {
    if (message instanceof AmqpMessage)
    {
      CommandRequest request = new ForgeAmqpCommandRequest((AmqpMessage)message);

      log.fine(() -> String.format("Command received: applicationId=[%s] messageId=[%s] commandId=[%s] commandType=[%s]",
                                   request.getCaller(), request.getMessageId(), request.getCommandId(),
                                   request.getCommandName()));
      // The route is "ObjectType.ObjectVersion" from the request metadata; for example, ObjectType
      // "Alarm" with ObjectVersion "1" looks up "Alarm.1". It must equal a command's getRoute() to
      // be found in commandMap.
      String route = request.getMetadata().get("ObjectType") + "." + request.getMetadata().get("ObjectVersion");
      Map<String, BIForgeCommand> commands = commandMap.get(route);
      BIForgeCommand command;
      // When a route has exactly one command, the request's command name is ignored. With several
      // commands, the name must match a key exactly or the request is dropped with a warning.
      if (commands == null)
      {
        command = null;
      }
      else if (commands.size() == 1)
      {
        // best fit match, just take the one command we have.
        command = commands.values().iterator().next();
      }
      else
      {
        command = commands.get(request.getCommandName());
      }
      if (command == null)
      {
        log.warning(() -> String.format("Error command not found: route=[%s], name=[%s], commandId=[%s]",
                                        route, request.getCommandName(), request.getCommandId()));
        return;
      }
      request.setCommand(command.as(BCommand.class));

      // The session is created outside the try so the finally block can invalidate it on every
      // path, including the early return when the channel is missing.
      BUser user = null;
      final CloudSession session = new CloudSession();
      // Failures map to responses by type: PermissionException gives 503, AuthenticationException
      // gives 401 and IllegalArgumentException gives 400. Any other exception propagates with no
      // response sent, but the finally block still invalidates the session.
      try
      {
        final BAuthenticationService service =
          (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);

        BAuthenticationScheme[] schemes = service.getAuthenticationSchemes().getChildren(BCloudAuthenticationScheme.class);

        // Only the first cloud authentication scheme found is used; with none, the request is
        // answered with 401.
        BAuthenticationScheme scheme = schemes.length > 0 ? schemes[0] : null;

        // throws an IllegalArgumentException if the request is not valid, reported as a bad request in the catch block.
        validateRequest((ForgeAmqpCommandRequest) request);

        // Validation runs before the scheme check, so a malformed payload is answered with 400
        // even when no cloud scheme is configured.
        if (scheme == null)
        {
          throw new AuthenticationException("Missing cloud authentication scheme");
        }

        final BCloudCallbackHandler callbackHandler = (BCloudCallbackHandler) scheme.getAgentOn(BCloudCallbackHandler.class);
        if (callbackHandler == null)
        {
          throw new AuthenticationException("Missing authentication handler");
        }

        final BCommandsChannel channel = getChannel();
        if (channel == null)
        {
          log.warning("parent channel not found.");
          sendEnqueueResponse(request, 503, "Error: Service Unavailable");
          return;
        }

        // The callback handler must be initialised with this request and the system GUID before
        // authenticate uses it.
        callbackHandler.init(request, (( IForgeChannelConfig )channel.getChannelConfig()).getSystemGuid());

        // The session is registered before authentication and removed again by invalidate in the
        // finally block.
        SessionManager.addSession(session);
        user = service.authenticate(session, null, callbackHandler, scheme);
        // The disabled checks run only after authentication. A caller who fails authentication
        // gets 401 even when the channel or command is disabled; an authenticated caller gets 503.
        if ( channel.isDisabled() )
        {
          throw new PermissionException("Command channel is disabled.");
        }
        if ( !command.getEnabled() )
        {
          throw new PermissionException("Command is disabled.");
        }

        request.setUser(user);
        channel.enqueue(request);

      }
      catch (PermissionException ex)
      {
        log.warning(() -> String.format("Error executing command: commandId=[%s] %s",
                                        request.getCommandId(), ex.getMessage()));
        sendEnqueueResponse(request, 503, "Error: Service Unavailable");
      }
      catch (AuthenticationException ex)
      {
        log.warning(() -> String.format("Error attempting to authenticating cloud user: commandId=[%s], callingIdentity=[%s] %s",
                                        request.getCommandId(), request.getCaller(), ex.getMessage()));
        sendEnqueueResponse(request, 401, "Error: Unauthorized");
      }
      catch (IllegalArgumentException ex)
      {
        log.warning(() -> String.format("Invalid payload request: commandId=[%s] %s", request.getCommandId(), ex.getMessage()));
        sendEnqueueResponse(request, 400, "Error: Bad Request");
      }
      finally
      {
        session.invalidate();
      }
    }
    else
    {
      log.warning(() -> "Received message of unknown type " + message.getClass().getName());
    }
  }
  
  /**
   * Validate Cloud Command Request
   *
   * @param request   Provides access to getMetaData item, in Forge it's an AMQP property.
   */
  private void validateRequest( ForgeAmqpCommandRequest request )
  {
    if ( !request.isValid() )
    {
      throw new IllegalArgumentException( request.getInvalidRequestMessage() );
    }
  }
  
//endregion IMessageCallback Implementation
  
//region Command Status Sending
  
  /**
   * Error code is resolved using code map and send response to cloud.
   *
   * @param request   Provides original request being processed.
   * @param errCode   Provides mapping code to the enqueue command error status.
   *
   * @return   Provides CompletableFuture being executed.
   */
  public CompletableFuture<Boolean> sendEnqueueResponse( CommandRequest request, int errCode )
  {
    // errCode must be one of the codeMap keys 100, 110, 120, 130 or 140; for example, 140 sends
    // 503 with "Error: Service Unavailable". Any other code fails when the missing Integer is
    // unboxed.
    return sendEnqueueResponse(request, codeMap.get(errCode), messageMap.get(errCode));
  }

  /**
   * Sends an enqueueResponse using the commandResponse transport
   *
   * @param request Provides original request being processed.
   * @param errCode Provides http status code mapping on a response used for enqueueing the command
   * @param errMsg  Provides custom response message corresponding to errCode
   *
   * @return Provides future of {@code true} if the command was successfully sent, or a failed request with appropriate error status
   */
  private CompletableFuture<Boolean> sendEnqueueResponse( CommandRequest request, int errCode, String errMsg  )
  {
    // When the transport cannot send, nothing is queued and the future fails with an IOException.
    // A missing connection service or handler factory instead throws IllegalStateException to the
    // caller.
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannel().getChannelConfig().getTransport("commandResponse");
    if (!transport.canSend())
    {
      log.warning(String.format("Unable to send command response transport down: commandId=[%s], transportType=[%s]",
        request.getCommandId(), transport.getTransportType()));
      future.completeExceptionally(new IOException("transport down"));
      return future;
    }

    BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)
      getChannel().getConnectionService()
        .map(BCloudConnectionService.class::cast)
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .getMessageHandlerFactory(getChannel().getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    // The request's command must be a BIForgeCommand; onMessage sets it before any response can be
    // sent.
    ICloudLinkMessageHandler<Boolean> responseHandler = ( ( BIForgeCommand ) request.getCommand().as( BIForgeCommand.class ) )
      .getErrorResponse( msgFactory, getChannel().getChannelConfig(), request.getMessageId(), errCode, errMsg );
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(responseHandler.toMessage(),
                                          responseHandler.getFuture(future),
                                          transport.getMessageRetries());

    // The enqueue runs in a privileged block, so permission checks stop at this frame rather than
    // depending on the caller's permissions.
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      getChannel().getChannelConfig().enqueueMessage("commandResponse", wrapper);
      return null;
    });

    future.whenComplete((resp, err) -> {
      if (err != null)
      {
        log.warning(String.format("Failed to send cloud command enqueue response message: commandId=[%s]",
                                  request.getCommandId()));
      }
      else
      {
        log.fine(() ->String.format("Cloud command enqueue response message sent successfully: commandId=[%s] ",
                                    request.getCommandId()));
      }
    });
    // The transport is notified only after the message is queued, so the pending message is
    // already there when it looks.
    transport.notifyPending();
    return future;
  }

  /**
   *  Sends command status event message on the {@code ISendEventHandler} operation.
   *
   * @param request    Provides original request being processed
   * @param statusCode Provides status code to return to cloud command event
   * @return Provides future of {@code true} if the command was successfully sent, or a failed request with appropriate error status
   */
  public CompletableFuture<Boolean> sendStatusEvent(CommandRequest request, int statusCode)
  {
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannel().getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    if (!transport.canSend())
    {
      log.warning(String.format("Unable to send command response transport down: commandId=[%s], transportType=[%s]",
        request.getCommandId(), transport.getTransportType()));
      future.completeExceptionally(new IOException("unable to send command response transport down"));
      return future;
    }

    BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)
      getChannel().getConnectionService()
        .map(BCloudConnectionService.class::cast)
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .getMessageHandlerFactory(getChannel().getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    ICloudLinkMessageHandler<Boolean> commandHandler;
    // check if the request needed to suppress response for the status message
    if (request.getSuppressStatusResponse())
    {
      commandHandler = ((BIForgeCommand) request.getCommand().as(BIForgeCommand.class))
      .getErrorResponse(msgFactory,
        getChannel().getChannelConfig(),
        request.getMessageId(),
        codeMap.get(statusCode),
        messageMap.get(statusCode));
    }
    else {
      // otherwise send a command status event
      commandHandler = (ISendEventHandler)msgFactory.getMessageHandler(ISendEventHandler.class, getChannel().getChannelConfig());
      ((ISendEventHandler)commandHandler).add(new CommandEvent(request.getCommandId(), statusCode));
    }
    
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(commandHandler.toMessage(), commandHandler.getFuture(future),
                                         transport.getMessageRetries());
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      getChannel().getChannelConfig().enqueueMessage(ISendEventHandler.getOperationId(), wrapper);
      return null;
    });

    transport.notifyPending();
    return future;
  }

  /**
   * Sends command data event message on the {@code ISendEventHandler} operation.
   * @param event CommandEvent Status that needs to be sent on status event.
   * @return Provides future of {@code true} if the status event was successfully sent, or
   * a failed request with appropriate error status
   */
  public CompletableFuture<Boolean> sendDataEvent(CommandEvent event) {

    // Unlike sendStatusEvent, a down transport is not logged here; the caller sees it only through
    // the failed future.
    CompletableFuture<Boolean> future = new CompletableFuture<>();
    BAbstractTransport transport = getChannel().getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    if (!transport.canSend()) {
      future.completeExceptionally(new IOException("unable to send command event transport down"));
      return future;
    }

    BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)
      getChannel().getConnectionService()
        .map(BCloudConnectionService.class::cast)
        .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."))
        .getMessageHandlerFactory(getChannel().getPlatformType(), transport.getTransportType())
        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    ISendEventHandler responseHandler = (ISendEventHandler)msgFactory.getMessageHandler(ISendEventHandler.class, getChannel().getChannelConfig());
    responseHandler.add(event);
    MessageWrapper<IMessage> wrapper = new MessageWrapper<>(responseHandler.toMessage(), responseHandler.getFuture(future),
                                         transport.getMessageRetries());
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      getChannel().getChannelConfig().enqueueMessage(ISendEventHandler.getOperationId(), wrapper);
      return null;
    });

    transport.notifyPending();
    return future;
  }

//endregion Command Status Sending
  //region Status Code Helpers

  /**
   * Static method to get the adapter's custom status code
   *
   * @param code Provides message status code is being mapped
   * @return Provides code get from map
   */
  public static int getCode(int code)
  {
    // For example, getCode(110) returns 204. A code not in the map fails when the missing Integer
    // is unboxed.
    return codeMap.get(code);
  }

  /**
   * Static method to get the adapter's custom status message
   *
   * @param code Provides the message status code being mapped
   * @return Provides message get from map
   */
  public static String getMessage(int code)
  {
    // Returns null for a code not in the map.
    return messageMap.get(code);
  }
//endregion Status Code Helpers

//region Authentication Methods

  /**
   * Make sure cloud user security scheme exists and has proper user mappings for each configured application id,
   * and, when a federated identity authenticator is available, trust and role mappings for each configured role
   * property.
   */
  private void ensureForgeAuthentication()
  {
    // At least one BCloudAuthenticationScheme must exist, because index 0 is read without a length
    // check. Each step below checks for existing objects, so repeated starts do not add
    // duplicates.
    BAuthenticationService authenticationService =
      (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    BCloudAuthenticationScheme[] cloudSchemes =
      authenticationService.getAuthenticationSchemes().getChildren(BCloudAuthenticationScheme.class);
    BCloudAuthenticationScheme cloudAuthenticationScheme = cloudSchemes[0];

    // We must check if any application_id property is set on the component if it is and user mapping is not enabled then we are going
    // to build one. We cannot check if the appropriate mappings exist because this can change when adding multiple
    // applications.
    Map<String, String> appIdMap =
      Arrays.stream(getDynamicPropertiesArray())
        .filter( property -> property.getName().startsWith( APPID_PREFIX ) )
        .collect(Collectors.toMap(Slot::getName, property -> getString(property)));
    // Keys are dynamic property names starting with "appid_", and values are their string values.
    // For example, property appid_main with value A1 gives a user mapping slot named appid_main
    // for app id A1.
    if (!appIdMap.isEmpty())
    {
      // First, check if user mappings is already enabled and if so then that means that one or more of the
      // properties was previously configured, we need do nothing more.
      if (cloudAuthenticationScheme.getUserMappings().getEnabled())
      {
        // Returning here also skips the role and trust mapping section below, so once user
        // mappings are enabled, role_ properties are not processed on later starts by this method.
        return;
      }

      // We need to create a user, assign the appropriate role this user should have, then a user mapping must be made
      // as well.
      cloudAuthenticationScheme.getUserMappings().setEnabled(true);

      final BCommandsChannel channel = getChannel();
      // The command queue is added only when the channel has none yet. updatePriorityQueues
      // follows so the channel takes the new queue into account.
      if ( channel != null && channel.getProperty(FORGE_COMMAND_QUEUE) == null )
      {
        final BInMemoryCommandQueue queue = new BInMemoryCommandQueue();
        queue.setPriority(0);
        channel.add(FORGE_COMMAND_QUEUE, queue, 5);
        channel.updatePriorityQueues();
      }

      // First check to see if the cloud user has been created and if not create it.
      BUserService userService = BUserService.getService();
      BUser[] users = userService.getChildren(BUser.class);
      List<BUser> cloudUsers =
        Arrays.stream(users).filter(BForgeCommandContainer::isCloudAuthenticationSchemeAssigned).collect(Collectors.toList());
      // We need to add a new scheme as one is not configured.
      BUser user;
      // An existing user with a cloud authentication scheme is reused, the first one in child
      // order; a new user is created only when none exists.
      if (cloudUsers.isEmpty())
      {
        log.config("ensureForgeAuthentication: adding cloud user.");
        user = new BUser();
        user.setAuthenticationSchemeName("cloudAuthenticationScheme");
        user.addRole("CloudUser", null);
        user.addRole("CloudAdmin", null);

        BPasswordAuthenticator authenticator = new BPasswordAuthenticator();
        authenticator.setPassword(BPassword.make("<cloud-user-password>"));
        user.setAuthenticator(authenticator);
        user.setFullName("cloudUser");
        userService.add("cloudUser?", user);
      }
      else
      {
        user = cloudUsers.get(0);
      }

      for (Map.Entry<String, String> appId : appIdMap.entrySet())
      {
        // An app id that already has a user mapping is skipped, so two properties holding the same
        // app id produce one mapping.
        if (cloudAuthenticationScheme.getUserMappings().getUser(appId.getValue()) != null)
        {
          log.config(() -> "ensureForgeAuthentication: mapping already exists for app: " + appId.getKey());
          continue;
        }
        BUserMapping userMapping = new BUserMapping();
        userMapping.setAppId(appId.getValue());
        userMapping.setUserName(user.getName());
        cloudAuthenticationScheme.getUserMappings().add(appId.getKey(), userMapping);

        log.config(() -> "ensureForgeAuthentication: adding user mapping for app: " + appId.getKey()
        );
      }
    }

    // If role properties are not present on the component, then there is really nothing we need to do. Also, if no
    // federated identity authenticator is available we can do nothing as well.
    Map<String, String> rollMap =
      Arrays.stream(getDynamicPropertiesArray())
        .filter( property -> property.getName().startsWith( ROLE_PREFIX ) )
        .collect(Collectors.toMap(Slot::getName, property -> getString(property)));
    // Values of "role_" properties are the app ids that each get a JWKS trust mapping.
    if (!rollMap.isEmpty())
    {
      // First check to see if we have any jwks trust mappings already configured, if we do then there is nothing
      // more to do here because we have configured trust mappings correctly already.
      BCloudTrustManager manager = cloudAuthenticationScheme.getTrustManager();
      // Any existing JWKS trust mapping ends the method. The role mappings below are then also not
      // added, so they are created only on a pass that finds no JWKS mappings.
      if (manager.getChildren(BJwksTrustMapping.class).length > 0)
      {
        return;
      }

      final BCommandsChannel channel = getChannel();
      if ( channel == null )
      {
        return;
      }

      BFederatedIdentityAuthenticator authenticator = channel.getConnectionService()
        .map(connectionService -> (BFederatedIdentityAuthenticator)connectionService.getAuthenticator("FederatedIdentity"))
        .orElse(null);
      if (authenticator == null) {
        return;
      }

      for (Map.Entry<String, String> appId : rollMap.entrySet())
      {
        // first check if we have already set up trust mapping for this specific app id
        if (manager.getKeyResolver(appId.getValue()) != null)
        {
          log.config(() -> "ensureForgeAuthentication: trust mapping already exists for app: " + appId.getKey());
          continue;
        }
        BJwksTrustMapping jwksTrustMapping = new BJwksTrustMapping();
        String issuer = "https://" + authenticator.getRegistrationHost() + JWKS_ROUTE;
        jwksTrustMapping.setExpectedJwtIssuer(issuer);
        jwksTrustMapping.setJwksEndpoint(issuer + JWKS_KEY);
        jwksTrustMapping.setExpectedJwtAudience(authenticator.getSystemId());
        jwksTrustMapping.setAppId(appId.getValue());
        // The app id is escaped because it becomes a slot name and may hold characters slot names
        // do not allow.
        manager.add(SlotPath.escape(appId.getValue()), jwksTrustMapping);
      }

      // Each mapping pairs a cloud role with a station role. Admin roles map to CloudAdmin, user
      // roles to CloudUser and nds_operator to CloudOperator.
      BCloudRoleMappings roles = cloudAuthenticationScheme.getRoleMappings();
      BRoleMapping roleMapping = new BRoleMapping();
      roleMapping.setCloudRole(CUSTOMER_ADMIN);
      roleMapping.setStationRole("CloudAdmin");
      roles.add(CUSTOMER_ADMIN_MAPPING, roleMapping);

      roleMapping = new BRoleMapping();
      roleMapping.setCloudRole(CUSTOMER_USER);
      roleMapping.setStationRole("CloudUser");
      roles.add(CUSTOMER_USER_MAPPING, roleMapping);

      roleMapping = new BRoleMapping();
      roleMapping.setCloudRole(NDS_OPERATOR);
      roleMapping.setStationRole("CloudOperator");
      roles.add(NDS_OPERATOR_MAPPING, roleMapping);
      
      // add roles for partner mapping.
      roleMapping = new BRoleMapping();
      roleMapping.setCloudRole(PARTNER_ADMIN);
      roleMapping.setStationRole("CloudAdmin");
      roles.add(PARTNER_ADMIN_MAPPING, roleMapping);

      roleMapping = new BRoleMapping();
      roleMapping.setCloudRole(PARTNER_USER);
      roleMapping.setStationRole("CloudUser");
      roles.add(PARTNER_USER_MAPPING, roleMapping);
    }
  }

  /**
   * Helper to determine if a cloud user has cloud authentication scheme assigned.
   * @param user Provides user to check.
   * @return Returns true if the user has a cloud authentication scheme assigned otherwise returns
   * false.
   */
  public static boolean isCloudAuthenticationSchemeAssigned(BUser user)
  {
    // Any exception while resolving the scheme is logged at INFO, with the stack trace only when
    // FINE is enabled, and treated as false.
    boolean isCloudAuthenticationScheme = false;
    try
    {
      isCloudAuthenticationScheme = user.getAuthenticationScheme() instanceof BCloudAuthenticationScheme;
    }
    catch (Exception ex)
    {
      log.log(Level.INFO, "Unable check user authentication scheme",
              log.isLoggable(Level.FINE) ? ex : null);
    }
    return isCloudAuthenticationScheme;
  }

  // constant checks definitions.
  private static final Map<Integer, Integer> codeMap   = new HashMap<>();
  private static final Map<Integer, String> messageMap   = new HashMap<>();
  private static final String CLOUD_USERNAME = "cloudUser";
  private static final String FORGE_COMMAND_QUEUE = "forgeCommandQueue";
  private static final String PARTNER_ADMIN = "partner_admin";
  private static final String PARTNER_ADMIN_MAPPING = "PartnerAdminMapping";
  private static final String PARTNER_USER = "partner_user";
  private static final String PARTNER_USER_MAPPING = "PartnerUserMapping";
  private static final String CUSTOMER_ADMIN = "customer_admin";
  private static final String CUSTOMER_ADMIN_MAPPING = "CustomerAdminMapping";
  private static final String CUSTOMER_USER = "customer_user";
  private static final String CUSTOMER_USER_MAPPING = "CustomerUserMapping";
  private static final String NDS_OPERATOR = "nds_operator";
  private static final String NDS_OPERATOR_MAPPING = "NdsOperatorMapping";
  private static final String JWKS_ROUTE = "/api/v1/accesstoken";
  private static final String JWKS_KEY = "/publicKey";
  public static final String APPID_PREFIX = "appid_";
  public static final String ROLE_PREFIX = "role_";

  /*initializing static maps*/
  static
  {
    // Maps adapter status codes to response codes, and messageMap gives the matching text. For
    // example, 130 becomes 504 "Error: Command Timeout", and 100 becomes 0 with an empty message.
    codeMap.put(110, 204); // No Content mapping
    codeMap.put(120, 500);
    codeMap.put(100, 0);
    codeMap.put(130, 504);
    codeMap.put(140, 503);
    messageMap.put(110, "Status: Done");
    messageMap.put(120, "Error: Bad Request");
    messageMap.put(100, "");
    messageMap.put(130, "Error: Command Timeout");
    messageMap.put(140, "Error: Service Unavailable");
  }
//endregion Authentication Methods
}
