/*
 * Reads one point for a cloud point-read request and sends the answer through the commands
 * channel's transport queue, not through a container data event. execute reads the point with the
 * inherited readPoint and resolves the transport registered for the point-read operation. It then
 * gets a handler factory from the cloud connection service, fills an IForgePointReadCommandHandler
 * with the value or a 403 error, and enqueues the resulting message. The future it returns is tied
 * to that handler and is still pending when execute returns. getErrorResponse builds the same
 * handler type holding only an error, for the caller to send.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BCommandsChannel;
import com.tridium.cloudLink.command.BReadPointCommand;
import com.tridium.cloudLink.forge.msg.IForgePointReadCommandHandler;
import com.tridium.cloudLink.msg.IPointReadCommandHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BForgeReadPointCommand
    extends BReadPointCommand
    implements BIForgeCommand
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.cloudLink.forge.command.BForgeReadPointCommand(2606746469)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeReadPointCommand.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public final static String COMMAND = "PointReadCommand";
  /**
   * Joined with COMMAND to form the route "PointReadCommand.1".
   */
  public final static String VERSION = "1";

  @Override
  public void started()
    throws Exception
  {
    // The base startup runs first; the command id is then reset to the command name on every
    // start.
    super.started();
    
    setCommandId(getCommandName());
  }
  
  /**
   * Restricts placement to a Forge command container, so this command only ever lives under one.
   */
  public final boolean isParentLegal(BComponent parent) {return parent instanceof BForgeCommandContainer; }
  
  @Override
  public String getRoute()
  {
    return COMMAND+"."+VERSION;
  }

  @Override
  public String getCommandName()
  {
    return COMMAND;
  }

  @Override
  public String getVersion()
  {
    return VERSION;
  }

  @Override
  public ICloudLinkMessageHandler<Boolean> getErrorResponse(BAbstractCloudLinkHandlerFactory msgFactory,
                                                            BChannelConfig channelConfig,
                                                            String correlationId,
                                                            int code,
                                                            String message)
  {
    // The handler comes from the factory for this channel config. The code and message become its
    // error entry, and the correlation id lets the cloud match the reply to its request. Nothing
    // is sent here.
    IForgePointReadCommandHandler promContHandler = (IForgePointReadCommandHandler) msgFactory.getMessageHandler(IForgePointReadCommandHandler.class, channelConfig);
    promContHandler.addError(code, message);
    promContHandler.setCorrelationId(correlationId);
    return promContHandler;
  }
  
  @Override
  public CompletableFuture<Boolean> execute(String messageId, 
                                            JSONObject data, 
                                            Context cx)
  {
    CompletableFuture<Boolean> result = new CompletableFuture<>();
    // PointId is read straight from the data object, not from an embedded CommandPayload string as
    // in the system commands.
    String pointId = JSONUtil.getString(data, "PointId");

    // The read happens before the transport check, so a point is read even when no response can be
    // sent.
    BStatusValue statusValue = readPoint(messageId, pointId, cx);
    BCommandsChannel channel = getChannel();
    BChannelConfig config = channel.getChannelConfig();

    // The transport is looked up by the point-read operation id, the same id used when enqueueing
    // below.
    BAbstractTransport transport = config.getTransport(IPointReadCommandHandler.getOperationId());
    // When the transport cannot send, the future fails with an IOException and no handler or
    // message is built.
    if(!transport.canSend())
    {
      log.warning("unable to send command response transport down " + messageId);
      result.completeExceptionally(new IOException("transport down"));
      return result;
    }
    // A missing connection service or handler factory throws IllegalStateException out of execute
    // instead of failing the returned future.
    BCloudConnectionService con = channel.getConnectionService().orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."));
    // The factory is chosen by the channel's platform type together with the transport's type.
    BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory)con.getMessageHandlerFactory(channel.getPlatformType(), 
                                                                                                                 transport.getTransportType())
                                                                                       .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    IForgePointReadCommandHandler handler = (IForgePointReadCommandHandler) msgFactory.getMessageHandler(IForgePointReadCommandHandler.class, config);
    // a null value means the point could not be read in this context
    if(statusValue == null)
    {
      // The handler then carries an error entry in place of a value.
      handler.addError(403, "Error: Access Not Allowed");
    }
    else
    {
      handler.add(statusValue);
    }
    // The incoming message id serves as the correlation id of the reply.
    handler.setCorrelationId(messageId);
    // handler.getFuture(result) links the handler's outcome to the future returned to the caller.
    // The message is retried up to the transport's configured retry count.
    MessageWrapper<IMessage> messageWrapper = new MessageWrapper<>(handler.toMessage(), 
                                                                   handler.getFuture(result), 
                                                                   transport.getMessageRetries());
    // Enqueueing runs inside doPrivileged so the queue operation uses this code's own permissions,
    // not those of the calling context.
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> 
    { 
      config.enqueueMessage(IPointReadCommandHandler.getOperationId(), messageWrapper);
      return null;
    });
        
    // Called after the enqueue, so the message is already queued when the transport is told work
    // is pending.
    transport.notifyPending();
    return result;
  }
}
