/*
 * Keeps the Forge command children of this container indexed by route and then by command name. It
 * receives AMQP command messages for those routes, authenticates the caller through the cloud
 * authentication scheme and queues the request on the commands channel. Replies go back through
 * the channel's transports: error responses on the "commandResponse" operation, and status and
 * data events on the send-event operation. Each reply is wrapped with the transport's retry count,
 * enqueued in a privileged block and followed by notifyPending. The two-level commandMap is built
 * lazily by setupRoutes or getCommandIds, and added extends it while running. On start the
 * container enables cloud user mappings, makes sure a cloud user exists and maps each "appid_"
 * property to that user.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.authn.BAuthenticationService;
import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.channel.BCommandsChannel;
import com.tridium.cloudLink.command.BCommand;
import com.tridium.cloudLink.command.BCommandContainer;
import com.tridium.cloudLink.command.CommandEvent;
import com.tridium.cloudLink.command.CommandRequest;
import com.tridium.cloudLink.forge.channel.IForgeChannelConfig;
import com.tridium.cloudLink.msg.IRegisterCommandsHandler;
import com.tridium.cloudLink.msg.ISendEventHandler;
import com.tridium.cloudLink.security.BCloudAuthenticationScheme;
import com.tridium.cloudLink.security.BCloudCallbackHandler;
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
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * Acts as the message callback for every route it registers on the register-commands transport, so
 * each command arriving on those routes comes through onMessage.
 */
@NiagaraType
public final class BForgeCommandContainer
        extends BCommandContainer
        implements IMessageCallback
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeCommandContainer.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void started()
    throws Exception
  {
    // The base container starts first; then the cloud scheme's user mappings and cloud user are
    // prepared so that incoming commands can be authenticated.
    super.started();

    ensureForgeAuthentication();
  }

  @Override
  public void added(Property property, Context context)
  {
    super.added(property, context);
    // Children added while the container is not running are not registered here;
    // populateCommandMap picks them up when routes are set up.
    if (!isRunning())
    {
      return;
    }

    if (property.getType().is(BIForgeCommand.TYPE))
    {
      BIForgeCommand newCommand = ((BIForgeCommand)get(property).as(BIForgeCommand.class));
      String route = newCommand.getRoute();
      // A new route needs a transport callback and a fresh registration of commands with the
      // channel. Later commands on the same route only join the existing inner map.
      if (!commandMap.containsKey(route))
      {
        BCommandsChannel commandChannel = getChannel();
        // Callbacks are attached to the transport of the register-commands operation, the same
        // transport setupRoutes uses.
        BAbstractConnectedTransport transport = (BAbstractConnectedTransport)commandChannel.getChannelConfig().getTransport(IRegisterCommandsHandler.getOperationId()).as(BAbstractConnectedTransport.class);
        transport.addMessageCallback(route, this);
        commandMap.put(route, new HashMap<>());
        commandChannel.registerCommands();
      }

      // Unlike populateCommandMap, this put replaces any command already stored under the same
      // name on that route, and it logs no warning.
      commandMap.get(route).put(newCommand.getCommandName(), newCommand);
    }
  }

  /**
   * Builds the command map if it is not built yet, then adds this container as the callback for
   * every route key. Calling it again adds callbacks again for the same routes.
   */
  public void setupRoutes()
  {
    BCommandsChannel commandChannel = getChannel();
    BAbstractConnectedTransport transport = (BAbstractConnectedTransport)commandChannel.getChannelConfig().getTransport(IRegisterCommandsHandler.getOperationId()).as(BAbstractConnectedTransport.class);
    populateCommandMap();

    for (Map.Entry<String, Map<String, BIForgeCommand>> entry : commandMap.entrySet())
    {
      transport.addMessageCallback(entry.getKey(), this);
    }
  }

  /**
   * Returns the live key set of commandMap, so routes that added inserts later show up in it.
   */
  public Set<String> getCommandIds()
  {
    populateCommandMap();
    return commandMap.keySet();
  }

  /**
   * Builds the map only on the first call. Once commandMap is set, children added afterwards are
   * not rescanned, which is why added updates the map itself. For example, two children with route
   * "SystemCommand.1" and the names "A" and "B" give one route entry that holds both names.
   */
  private void populateCommandMap()
  {
    if (commandMap != null)
    {
      return;
    }

    commandMap = new HashMap<>();
    for (BIForgeCommand command : (BIForgeCommand[])getChildren(BIForgeCommand.class))
    {
      if (!commandMap.containsKey(command.getRoute()))
      {
        commandMap.put(command.getRoute(), new HashMap<>());
      }

      Map<String, BIForgeCommand> subMap = commandMap.get(command.getRoute());
      // The first child wins: a later child with the same route and command name is logged with
      // both slot paths and left out.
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
        commandMap.get(command.getRoute()).put(command.getCommandName(), command);
      }
    }
  }
  
  /**
   * Messages that are not AMQP are only logged. For AMQP, the route is rebuilt from the ObjectType
   * and ObjectVersion metadata, so "SystemCommand" and "1" give "SystemCommand.1", which matches a
   * command's getRoute.
   */
  @Override
  public void onMessage(IMessage message)
  {
    if (message instanceof AmqpMessage)
    {
      CommandRequest request = new ForgeAmqpCommandRequest((AmqpMessage)message);
      log.fine(() -> String.format("Command received: applicationId=[%s] messageId=[%s] commandId=[%s] commandType=[%s]", request
                                                                                                                        .getCaller(),
                                   request
                                          .getMessageId(),
                                   request
                                          .getCommandId(),
                                   request
                                          .getCommandName()));

      String route = (String)request.getMetadata().get("ObjectType") + '.' + request.getMetadata().get("ObjectVersion");
      Map<String, BIForgeCommand> commands = commandMap.get(route);

      BIForgeCommand command;
      // A route with only one command sends every request to that command, whatever command name
      // the request carries. Only routes with several commands look the command up by name.
      if (commands.size() == 1)
      {
        command = commands.values().iterator().next();
      }
      else
      {
        command = commands.get(request.getCommandName());
      }

      if (command == null)
      {
        log.warning(() -> String.format("Error command not found: route=[%s], name=[%s], commandId=[%s]", route, request.getCommandName(), request.getCommandId()));
        return;
      }

      // The request carries its command from here on, so sendError and sendStatusEvent can reach
      // that command's getErrorResponse later.
      request.setCommand((BCommand)command.as(BCommand.class));

      CloudSession session = new CloudSession();
      try
      {
        BAuthenticationService service = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
        BAuthenticationScheme[] schemes = (BAuthenticationScheme[])service.getAuthenticationSchemes().getChildren(BCloudAuthenticationScheme.class);
        // Only the first cloud scheme under the authentication service is used for authentication.
        BAuthenticationScheme scheme = schemes.length > 0 ? schemes[0] : null;
        if (scheme == null)
        {
          throw new AuthenticationException("Missing cloud authentication scheme");
        }

        BCloudCallbackHandler callbackHandler =
          (BCloudCallbackHandler)scheme.getAgentOn(BCloudCallbackHandler.class);

        if (callbackHandler == null)
        {
          throw new AuthenticationException("Missing authentication handler");
        }
        
        // The handler is given the request and the channel's system GUID before authenticate uses
        // it to resolve the calling user.
        callbackHandler.init(request, ((IForgeChannelConfig)getChannel().getChannelConfig()).getSystemGuid());

        // The session is registered before authentication and invalidated in the finally block, so
        // it lasts only for this dispatch. The queued request keeps the user, not the session.
        SessionManager.addSession(session);
        BUser user = service.authenticate(session, null, callbackHandler, scheme);

        // Verify channel and command are enabled (throws permission exception)
        if (getChannel().isDisabled())
        {
          throw new PermissionException("Command channel is disabled.");
        }
        else if (!command.getEnabled())
        {
          throw new PermissionException("Command is disabled.");
        }
        
        // A request is given its user and queued for execution on the channel only after it passes
        // authentication and both enabled checks.
        request.setUser(user);
        getChannel().enqueue(request);
      }
      catch (PermissionException ex)
      {
        // A disabled channel or command answers 503, while a failed authentication answers 401.
        // Both return without queueing, and other exceptions are not caught here.
        log.warning(() -> String.format("Error executing command: commandId=[%s] %s", request.getCommandId(), ex.getMessage()));
        sendError(request, 503, "Error: Service Unavailable");
        return;
      }
      catch (AuthenticationException ex)
      {
        log.warning(() -> String.format("Error attempting to authenticating cloud user: commandId=[%s], callingIdentity=[%s] %s",
                                        request.getCommandId(),
                                        request.getCaller(),
                                        ex.getMessage()));
        sendError(request, 401, "Error: Unauthorized");
        return;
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
   * Turns a command status into its response code and message through codeMap and messageMap. For
   * example, status 130 sends code 504 with "Error: Command Timeout".
   */
  public CompletableFuture<Boolean> sendError(CommandRequest request, int errCode)
  {
    return sendError(request, codeMap.get(errCode), messageMap.get(errCode));
  }

  /**
   * Sends on the "commandResponse" transport. If that transport cannot send, the returned future
   * fails at once with an IOException and nothing is queued. The error body comes from the
   * command's getErrorResponse, so the request must already carry a command.
   */
  private CompletableFuture<Boolean> sendError(CommandRequest request, int errCode, String errMsg)
  {
    CompletableFuture<Boolean> future = new CompletableFuture<>();

    BAbstractTransport transport = getChannel().getChannelConfig().getTransport("commandResponse");
    if (!transport.canSend())
    {
      log.warning(String.format("Unable to send command response transport down: commandId=[%s], transportType=[%s]",
                                request.getCommandId(),
                                transport.getTransportType()));
      future.completeExceptionally(new IOException("transport down"));
      return future;
    }

    // A missing connection service or handler factory throws IllegalStateException to the caller
    // instead of failing the future.
    BAbstractCloudLinkHandlerFactory msgFactory = ((BCloudConnectionService)getChannel().getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
      .getMessageHandlerFactory(getChannel().getPlatformType(), transport.getTransportType())
      .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    ICloudLinkMessageHandler<Boolean> responseHandler = ((BIForgeCommand)request.getCommand().as(BIForgeCommand.class)).getErrorResponse(msgFactory,
                                                                                                                       getChannel().getChannelConfig(),
                                                                                                                       request.getMessageId(),
                                                                                                                       errCode,
                                                                                                                       errMsg);


    // Wrap the message
    MessageWrapper<IMessage> wrapper = new MessageWrapper(responseHandler.toMessage(),
                                                          responseHandler.getFuture(future),
                                                          transport.getMessageRetries());

    // The enqueue runs with this code's own permissions, not those of whatever caller triggered
    // the response.
    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      getChannel().getChannelConfig().enqueueMessage("commandResponse", wrapper);
      return null;
    });

    // Only logs the outcome; the caller gets the same future back.
    future.whenComplete((resp, err) ->
                        {
                          if (err != null)
                          {
                            log.warning(String.format("Failed to send cloud command error message: commandId=[%s]", request.getCommandId()));
                          }
                          else
                          {
                            log.fine(() -> String.format("Cloud command error message sent successfully: commandId=[%s] ", request.getCommandId()));
                          }
                        });

    // Called after the enqueue so that the transport picks up the newly queued message.
    transport.notifyPending();
    return future;
  }

  /**
   * Sends on the send-event operation and fails the future with an IOException when that transport
   * cannot send. The status is either mapped through codeMap and messageMap or sent raw, depending
   * on the request.
   */
  public CompletableFuture<Boolean> sendStatusEvent(CommandRequest request, int statusCode)
  {
    CompletableFuture<Boolean> future = new CompletableFuture<>();

    BAbstractTransport transport = getChannel().getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    if (!transport.canSend())
    {
      log.warning(String.format("Unable to send command response transport down: commandId=[%s], transportType=[%s]",
                                request.getCommandId(),
                                transport.getTransportType()));
      future.completeExceptionally(new IOException("unable to send command response transport down"));
      return future;
    }

    BAbstractCloudLinkHandlerFactory msgFactory = ((BCloudConnectionService)getChannel().getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
      .getMessageHandlerFactory(getChannel().getPlatformType(), transport.getTransportType())
      .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    ICloudLinkMessageHandler<Boolean> responseHandler;
    // When status responses are suppressed, the status goes out as the command's error response
    // with the mapped code and message. Otherwise a send-event message carries a CommandEvent
    // holding the command id and the unmapped status.
    if (request.getSuppressStatusResponse())
    {
      responseHandler = ((BIForgeCommand)request.getCommand().as(BIForgeCommand.class)).getErrorResponse(msgFactory,
                                                                                       getChannel().getChannelConfig(),
                                                                                       request.getMessageId(),
                                                                                       codeMap.get(statusCode),
                                                                                       messageMap.get(statusCode));
    }
    else
    {
      responseHandler = (ICloudLinkMessageHandler<Boolean>)msgFactory.getMessageHandler(
        ISendEventHandler.class,
        getChannel().getChannelConfig());
      ((ISendEventHandler)responseHandler).add(new CommandEvent(request.getCommandId(), statusCode));
    }

    // Wrap the message
    MessageWrapper<IMessage> wrapper = new MessageWrapper(responseHandler.toMessage(),
                                                          responseHandler.getFuture(future),
                                                          transport.getMessageRetries());

    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      getChannel().getChannelConfig().enqueueMessage(ISendEventHandler.getOperationId(), wrapper);
      return null;
    });

    transport.notifyPending();
    return future;
  }

  /**
   * Sends an event the caller has already built, such as a system command's data event, on the
   * send-event operation. Unlike the other senders it logs nothing, so failures show only in the
   * returned future.
   */
  public CompletableFuture<Boolean> sendDataEvent(CommandEvent event)
  {
    CompletableFuture<Boolean> future = new CompletableFuture<>();

    BAbstractTransport transport = getChannel().getChannelConfig().getTransport(ISendEventHandler.getOperationId());
    if (!transport.canSend())
    {
      future.completeExceptionally(new IOException("unable to send command event transport down"));
      return future;
    }

    BAbstractCloudLinkHandlerFactory msgFactory = ((BCloudConnectionService)getChannel().getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
      .getMessageHandlerFactory(getChannel().getPlatformType(), transport.getTransportType())
      .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    ISendEventHandler responseHandler = (ISendEventHandler)msgFactory.getMessageHandler(
      ISendEventHandler.class,
      getChannel().getChannelConfig());
    responseHandler.add(event);

    MessageWrapper<IMessage> wrapper = new MessageWrapper(responseHandler.toMessage(),
                                                          responseHandler.getFuture(future),
                                                          transport.getMessageRetries());

    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      getChannel().getChannelConfig().enqueueMessage(ISendEventHandler.getOperationId(), wrapper);
      return null;
    });

    transport.notifyPending();
    return future;
  }

  // Static functions

  public static int getCode(int code)
  {
    // Only statuses 100, 110, 120, 130 and 140 have entries; for example, 120 gives 500.
    return codeMap.get(code);
  }

  public static String getMessage(int code)
  {
    // Uses the same status keys as getCode; status 100 gives an empty message.
    return messageMap.get(code);
  }

  // Private functions
  
  private void ensureForgeAuthentication()
  {
    // Does nothing once the first cloud scheme's user mappings are enabled. Otherwise it enables
    // them, makes sure a user on a cloud scheme exists, and maps each "appid_" property value to
    // that user. The setup therefore runs again only while mappings are disabled.
    BAuthenticationService authenticationService = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    BCloudAuthenticationScheme[] cloudSchemes = (BCloudAuthenticationScheme[])authenticationService.getAuthenticationSchemes().getChildren(BCloudAuthenticationScheme.class);
    BCloudAuthenticationScheme cloudAuthenticationScheme = cloudSchemes[0];
    if (cloudAuthenticationScheme.getUserMappings().getEnabled())
    {
      return;
    }

    cloudAuthenticationScheme.getUserMappings().setEnabled(true);
    BUserService userService = BUserService.getService();
    BUser[] users = (BUser[])userService.getChildren(BUser.class);

    List<BUser> cloudUsers = Arrays.stream(users)
      .filter(BForgeCommandContainer::isCloudAuthenticationSchemeAssigned)
      .collect(Collectors.toList());

    BUser user;
    // When no user is assigned to a cloud scheme, one is created with the four cloud roles.
    // Otherwise the first such user is reused.
    if(cloudUsers.isEmpty())
    {
      log.config("ensureForgeAuthentication: adding cloud user.");
      user = new BUser();
      user.setAuthenticationSchemeName("cloudAuthenticationScheme");
      user.addRole("CloudCustomerUser", null);
      user.addRole("CloudCustomerAdmin", null);
      user.addRole("CloudPartnerUser", null);
      user.addRole("CloudPartnerAdmin", null);
      BPasswordAuthenticator authenticator = new BPasswordAuthenticator();
      authenticator.setPassword(BPassword.make("<cloud-user-password>"));
      user.setAuthenticator(authenticator);
      user.setFullName(CLOUD_USERNAME);

      userService.add(CLOUD_USERNAME + "?", user);
    }
    else
    {
      user = cloudUsers.get(0);
    }

    // Collects dynamic properties whose names start with "appid_", keyed by property name with
    // their string value as the app id. For example, a property "appid_portal" holding "abc"
    // yields the app id "abc".
    Map<String, String> appIdMap = Arrays.stream(this.getDynamicPropertiesArray())
      .filter(p -> p.getName().startsWith(APPID_PREFIX))
      .collect(Collectors.toMap(Slot::getName, p -> getString(p)));

    for(Map.Entry<String,String> appId : appIdMap.entrySet())
    {
      // An app id that already resolves to a user is left alone, so repeated runs add no
      // duplicates. New mappings are added under the property's name.
      if(cloudAuthenticationScheme.getUserMappings().getUser(appId.getValue()) == null)
      {
        BUserMapping userMapping = new BUserMapping();
        userMapping.setAppId(appId.getValue());
        userMapping.setUserName(user.getName());
        cloudAuthenticationScheme.getUserMappings().add(appId.getKey(), userMapping);
        log.config(() -> "ensureForgeAuthentication: adding user mapping for app: " + appId.getKey());
      }
      else
      {
        log.config(() -> "ensureForgeAuthentication: mapping already exists for app: " + appId.getKey());
      }
    }
  }
  
  /**
   * Returns false when the user's scheme cannot be read. The exception is attached to the log
   * record only when FINE logging is enabled.
   */
  public static boolean isCloudAuthenticationSchemeAssigned(BUser user)
  {
    boolean isCloudAuthenticationScheme = false;
    try
    {
      isCloudAuthenticationScheme = user.getAuthenticationScheme() instanceof BCloudAuthenticationScheme;
    }
    catch (Exception ex)
    {
      log.log(Level.INFO, "Unable check user authentication scheme", log.isLoggable(Level.FINE) ? ex : null);
    }
    
    return isCloudAuthenticationScheme;
  }

  // Private Member Variables

  private Map<String, Map<String, BIForgeCommand>> commandMap;

  // Private Static Variables

  private static final Map<Integer, Integer> codeMap = new HashMap<>();
  /**
   * Uses the same command status keys as codeMap. Both maps are filled once in the static
   * initializers and read by getCode, getMessage, sendError and sendStatusEvent.
   */
  private static final Map<Integer, String>  messageMap = new HashMap<>();
  private static final String CLOUD_USERNAME = "cloudUser";
  /**
   * Dynamic properties on the container whose names carry this prefix supply the app ids used by
   * ensureForgeAuthentication.
   */
  public static final String APPID_PREFIX = "appid_";

  /**
   * Status 100 maps to code 0, while the other statuses map to HTTP status codes.
   */
  static
  {
    // Map command status to response codes
    codeMap.put(110,
                204);

    // Map command status to response codes
    codeMap.put(120,
                500);

    // Map command status to response codes
    codeMap.put(100,
                0);

    // Map command status to response codes
    codeMap.put(130,
                504);

    // Map command status to response codes
    codeMap.put(140,
                503);
  }

  static
  {
    // Map command status to response messages
    messageMap.put(110, "Status: Done");
    messageMap.put(120, "Error: Bad Request");
    messageMap.put(100, "");
    messageMap.put(130, "Error: Command Timeout");
    messageMap.put(140, "Error: Service Unavailable");
  }
}
