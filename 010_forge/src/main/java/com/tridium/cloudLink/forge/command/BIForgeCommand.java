package com.tridium.cloudLink.forge.command;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.ICloudLinkMessageHandler;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.msg.IForgeCommandResponseHandler;
import com.tridium.json.JSONObject;

import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIForgeCommand
 *
 */
@NiagaraType
public interface BIForgeCommand
  extends BInterface
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Type TYPE = Sys.loadType(BIForgeCommand.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the "route" for this command (COMMAND.VERSION).
   * @return the route
   */
  public String getRoute();

  /**
   * Get the cloud connector command name for this command.
   * @return the command name
   */
  public String getCommandName();

  /**
   * Get the cloud connector command version for this command.
   * @return the command version
   */
  public String getVersion();

  /**
   * Is this command enabled?
   * @return <code>true</code> if it is
   */
  public boolean getEnabled();

  /**
   * The default error reply uses the generic command-response handler. The point-write commands
   * override this to reply in their own message shape. The handler is returned unsent, for the
   * caller to deliver.
   */
  default ICloudLinkMessageHandler<Boolean> getErrorResponse(
    BAbstractCloudLinkHandlerFactory msgFactory,
    BChannelConfig channelConfig,
    String correlationId,
    int errorCode,
    String errorMessage
    )
  {
    IForgeCommandResponseHandler writeHandler =
      (IForgeCommandResponseHandler)msgFactory
      .getMessageHandler(
        IForgeCommandResponseHandler.class, 
        channelConfig
        );

    writeHandler.addError(errorCode, errorMessage);
    // The correlation id is what lets the cloud side match the error to its request.
    writeHandler.setCorrelationId(correlationId);
    
    return writeHandler;
  }

/*+ ---------- BEGIN INTERFACE MANAGED METHODS ------------- +*/

/**
 * Execute a command based on the order received with the JSON object.
 * @param cmdId the command ID
 * @param data - the order data passed in as a JSON object
 * @param cx - the context
 * @return a future completed with the result of the command
 */
  public CompletableFuture<Boolean> execute(String cmdId, JSONObject data, Context cx);

/*+ ----------- END INTERFACE MANAGED METHODS -------------- +*/

}
