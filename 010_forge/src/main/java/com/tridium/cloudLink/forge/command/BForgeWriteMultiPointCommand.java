/*
 * Runs a cloud command that writes several points in one request and sends the outcome back over
 * the command channel's transport. execute first checks that the transport can send, then writes
 * each entry of PointWrites through the inherited writePoint and adds one PointWriteResult per
 * entry to a handler taken from the connection service's message handler factory. The handler's
 * message is wrapped with the transport's retry count and queued on the channel config under the
 * multi-point write operation id, and then the transport is notified. The future execute returns
 * is handed to the handler's getFuture when the wrapper is built, so its completion follows that
 * handler. getErrorResponse builds an error reply from the same handler type, and started sets the
 * command id to the command name.
 */
package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BCommandsChannel;
import com.tridium.cloudLink.command.BWritePointCommand;
import com.tridium.cloudLink.forge.msg.IForgeMultiPointWriteCommandHandler;
import com.tridium.cloudLink.msg.IMultiPointWriteCommandHandler;
import com.tridium.cloudLink.msg.PointWriteResult;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.json.JSONArray;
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
 * ForgeWriteMultiPointCommand
 *
 */
@NiagaraType
public class BForgeWriteMultiPointCommand
  extends BWritePointCommand
  implements BIForgeCommand
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeWriteMultiPointCommand.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final String COMMAND = "MultiPointWriteCommand";
  /**
   * getRoute joins this with COMMAND, which gives the route "MultiPointWriteCommand.1".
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
    // Runs after super.started, so the command id becomes "MultiPointWriteCommand" once the
    // component is running.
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
    // Error replies use the same multi-point write handler type as normal replies, fetched from
    // the given factory for the given channel config.
    IForgeMultiPointWriteCommandHandler writeHandler =
      (IForgeMultiPointWriteCommandHandler)msgFactory
      .getMessageHandler(
        IForgeMultiPointWriteCommandHandler.class, 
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
    // Each element is expected to be an object that carries PointId and Value.
    final JSONArray points = data.getJSONArray("PointWrites");
    final String callingIdentity = JSONUtil.getString(data, "CallingIdentity");
    final BCommandsChannel channel = getChannel();
    final BChannelConfig config = channel.getChannelConfig();
    final BAbstractTransport transport =
      config.getTransport(IMultiPointWriteCommandHandler.getOperationId());

    // This check comes before any point is written, so when the transport is down nothing is
    // written and the caller gets a future that has already failed with an IOException.
    if (!transport.canSend()) {
      log.warning("unable to send command response transport down " + cmdId);
      future.completeExceptionally(new IOException("transport down"));
      return future;
    }

    // If the connection service or the handler factory is missing, execute throws
    // IllegalStateException instead of failing the future.
    BCloudConnectionService cs = (BCloudConnectionService)channel.getConnectionService()
      .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service."));
    BAbstractCloudLinkHandlerFactory msgFactory =
      (BAbstractCloudLinkHandlerFactory)cs
      .getMessageHandlerFactory(
        channel.getPlatformType(),
        transport.getTransportType()
        ).orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

    IForgeMultiPointWriteCommandHandler handler =
      (IForgeMultiPointWriteCommandHandler)msgFactory
      .getMessageHandler(
        IForgeMultiPointWriteCommandHandler.class,
        config
        );

    handler.setCorrelationId(cmdId);

    // Points are written in array order. An empty array writes nothing, but a reply with no
    // results is still queued.
    for (int lcv = 0; lcv < points.length(); ++lcv)
    {
      JSONObject point = points.getJSONObject(lcv);
      String pointId = JSONUtil.getString(point, "PointId");
      Object value = point.get("Value");
      // No priority or duration is read from the request, so 0 and null are passed, and
      // CallingIdentity fills the argument that the system commands fill with their source.
      boolean result = writePoint(cmdId, pointId, value, 0, null, callingIdentity, cx);
      // A failed write is recorded as false for that point, and the loop carries on with the
      // remaining entries.
      handler.add(new PointWriteResult(pointId, result));
    }
    
    MessageWrapper<IMessage> wrapper =
      new MessageWrapper<>(handler.toMessage(), handler.getFuture(future), transport.getMessageRetries());
    
    // Running the enqueue inside doPrivileged makes it use this code's own permissions rather than
    // those of the callers on the stack.
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      config.enqueueMessage(IMultiPointWriteCommandHandler.getOperationId(), wrapper);
      return null;
    });
    // Called only after the message is queued, so the transport is told about a message that is
    // already waiting.
    transport.notifyPending();

    // This is returned before the reply is delivered. It completes through the handler's future,
    // or has already failed if the transport was down.
    return future;
  }
}
