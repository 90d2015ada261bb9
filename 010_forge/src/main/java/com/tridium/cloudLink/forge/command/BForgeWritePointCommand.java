/*
 * Runs a cloud command that writes one point and sends the outcome back over the command channel's
 * transport. execute reads PointId, Value and CallingIdentity from the top level of the request
 * and writes the point first. It then finds the transport for the point-write operation and
 * obtains a handler from the connection service's message handler factory. The handler takes the
 * result and the command id as correlation id, and its message is wrapped with the transport's
 * retry count, queued on the channel config, and announced to the transport. getErrorResponse
 * builds error replies from the same handler type, and started sets the command id to the command
 * name.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BCommandsChannel;
import com.tridium.cloudLink.command.BWritePointCommand;
import com.tridium.cloudLink.forge.msg.IForgePointWriteCommandHandler;
import com.tridium.cloudLink.msg.IPointWriteCommandHandler;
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
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ForgeWritePointCommand
 *
 */
@NiagaraType
public class BForgeWritePointCommand
  extends BWritePointCommand
  implements BIForgeCommand
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeWritePointCommand.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final String COMMAND = "PointWriteCommand";
  /**
   * getRoute joins this with COMMAND, which gives the route "PointWriteCommand.1".
   */
  public static final String VERSION = "1";

///////////////////////////////////////////////////////////////
// BComponent
///////////////////////////////////////////////////////////////

  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Runs after super.started, so the command id becomes "PointWriteCommand" once the component
    // is running.
    setCommandId(getCommandName());
  }

  public final boolean isParentLegal(BComponent parent)
  {
    // Returns false for any parent that is not a BForgeCommandContainer, so this command can only
    // be placed under one.
    return parent instanceof BForgeCommandContainer;
  }

///////////////////////////////////////////////////////////////
// BIForgeCommand
///////////////////////////////////////////////////////////////

  @Override
  public String getRoute()
  {
    return COMMAND + "." + VERSION;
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
  public ICloudLinkMessageHandler<Boolean> getErrorResponse(
    BAbstractCloudLinkHandlerFactory msgFactory,
    BChannelConfig channelConfig,
    String commandId,
    int errorCode,
    String errorMessage
    )
  {
    // Error replies use the single-point write handler type rather than the interface's generic
    // response handler.
    IForgePointWriteCommandHandler writeHandler =
      (IForgePointWriteCommandHandler)msgFactory
      .getMessageHandler(
        IForgePointWriteCommandHandler.class, 
        channelConfig
        );
    writeHandler.addError(errorCode, errorMessage);
    // The command id becomes the correlation id, which ties the error reply to the request it
    // answers.
    writeHandler.setCorrelationId(commandId);
    
    return writeHandler;
  }

  @Override
  public CompletableFuture<Boolean> execute(String cmdId, JSONObject data, Context cx)
  {
    final CompletableFuture<Boolean> future = new CompletableFuture<>();
    // This command reads its fields straight from the request object, with no nested
    // CommandPayload as the system variant has.
    final String pointId = JSONUtil.getString(data, "PointId");
    final Object value = data.get("Value");
    final String callingIdentity = JSONUtil.getString(data, "CallingIdentity");
    // The write happens before the transport is checked, so if the transport is down the point has
    // already been written when the future fails.
    boolean result = writePoint(cmdId, pointId, value, 0, null, callingIdentity, cx);

    final BCommandsChannel channel = getChannel();
    final BChannelConfig config = channel.getChannelConfig();
    // The transport is looked up by the point-write operation id, the same id used to enqueue the
    // reply below.
    final BAbstractTransport transport = config.getTransport(IPointWriteCommandHandler.getOperationId());

    // When the transport cannot send, no reply is queued and the caller gets a future that has
    // already failed with an IOException.
    if (!transport.canSend()) {
      log.warning("unable to send command response transport down " + cmdId);
      future.completeExceptionally(new IOException("transport down"));
      return future;
    }

    // If the connection service or the handler factory is missing, execute throws
    // IllegalStateException instead of failing the future.
    BCloudConnectionService cs = (BCloudConnectionService)channel.getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."));
    final BAbstractCloudLinkHandlerFactory msgFactory =
      (BAbstractCloudLinkHandlerFactory)cs
      .getMessageHandlerFactory(
        channel.getPlatformType(),
        transport.getTransportType()
        ).orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
    final IForgePointWriteCommandHandler handler =
      (IForgePointWriteCommandHandler)msgFactory
      .getMessageHandler(
        IForgePointWriteCommandHandler.class,
        config
        );

    // Only the boolean outcome is sent, with no point id or write time.
    handler.add(result);
    handler.setCorrelationId(cmdId);
    // The wrapper carries the reply message, the future the handler derives from the returned one,
    // and how many times the transport retries.
    MessageWrapper<IMessage> wrapper =
      new MessageWrapper<>(handler.toMessage(), handler.getFuture(future), transport.getMessageRetries());
    
    // Running the enqueue inside doPrivileged makes it use this code's own permissions rather than
    // those of the callers on the stack.
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      config.enqueueMessage(IPointWriteCommandHandler.getOperationId(), wrapper);
      return null;
    });
    // Called only after the message is queued, so the transport is told about a message that is
    // already waiting.
    transport.notifyPending();

    // This completes through the handler's future once the queued reply is processed.
    return future;
  }
}
