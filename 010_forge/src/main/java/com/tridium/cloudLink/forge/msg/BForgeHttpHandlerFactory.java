package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.CloudLinkConstants.CLOUD_LINK_TRANSPORT_HTTP;
import static com.tridium.cloudLink.forge.ForgeConstants.CLOUD_LINK_FORGE_PLATFORM;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CORRELATION_ID_HTTP_HEADER;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.azure.msg.AzureGetSasUrlHandler;
import com.tridium.cloudLink.azure.msg.AzureUpdateFileUploadStatusHandler;
import com.tridium.cloudLink.msg.IGetHistoriesHandler;
import com.tridium.cloudLink.msg.ISendBulkHistoriesHandler;
import com.tridium.cloudLink.msg.ISendModelCloseHandler;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.IGetMessageKey;
import com.tridium.cloudLink.transport.IMessage;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Builds the Forge message handlers of the operations the Forge channel configs send over HTTP:
 * reading histories back, the history backfill file, the model files, and the start and end of a
 * file upload (the Azure IoT hub file upload handlers, asked for by their own class). HTTP carries
 * no unsolicited inbound message, so nothing is routed by key; the correlation id of a request or
 * response is its X-Correlation-Id header.
 */
@NiagaraType
public class BForgeHttpHandlerFactory
  extends BAbstractCloudLinkHandlerFactory
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeHttpHandlerFactory.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public String getPlatformType()
  {
    return CLOUD_LINK_FORGE_PLATFORM;
  }

  @Override
  public String getTransportType()
  {
    return CLOUD_LINK_TRANSPORT_HTTP;
  }

  /**
   * HTTP messages are not routed, so they have no key.
   */
  @Override
  public IGetMessageKey<IMessage> getMessageKeyHandler()
  {
    return message -> null;
  }

  /**
   * The X-Correlation-Id header of a request, or of a response (whose header names are lower
   * case), or null.
   */
  @Override
  public IGetMessageKey<IMessage> getMessageCorrelationIdHandler()
  {
    return BForgeHttpHandlerFactory::getCorrelationId;
  }

  @Override
  public Consumer<IMessage> getMessageLogger()
  {
    return BForgeHttpHandlerFactory::logMessage;
  }

  //region Protected Implementation Methods

  @Override
  protected void registerHandlers()
  {
    // History channel (its HTTP and file transports)
    messageHandlerTypes.put(IGetHistoriesHandler.class, ForgeHttpGetHistoriesHandler.class);
    messageHandlerTypes.put(ISendBulkHistoriesHandler.class, ForgeFileSendHistoriesBulkHandler.class);
    // Model channel
    messageHandlerTypes.put(ISendModelEntitiesHandler.class, ForgeFileSendModelEntitiesHandler.class);
    messageHandlerTypes.put(ISendModelCloseHandler.class, ForgeFileSendModelCloseHandler.class);
    // File uploads of the history and model channels (AzureIotUploader)
    messageHandlerTypes.put(AzureGetSasUrlHandler.class, AzureGetSasUrlHandler.class);
    messageHandlerTypes.put(AzureUpdateFileUploadStatusHandler.class, AzureUpdateFileUploadStatusHandler.class);
  }

  //endregion Protected Implementation Methods

  //region Private Implementation Methods

  private static String getCorrelationId(IMessage message)
  {
    Map<String, Object> headers = message.getMetadata();
    if (headers == null)
    {
      return null;
    }

    for (Map.Entry<String, Object> header : headers.entrySet())
    {
      if (CORRELATION_ID_HTTP_HEADER.equalsIgnoreCase(header.getKey()))
      {
        Object value = header.getValue();
        // Response headers hold a list of values.
        if (value instanceof List)
        {
          value = ((List<?>)value).isEmpty() ? null : ((List<?>)value).get(0);
        }
        return value == null ? null : value.toString();
      }
    }
    return null;
  }

  /**
   * Logs a response's status at FINE, and its headers and body at FINEST.
   */
  private static void logMessage(IMessage message)
  {
    if (!log.isLoggable(Level.FINE) || !(message instanceof HttpResponseMessage))
    {
      return;
    }

    HttpResponseMessage response = (HttpResponseMessage)message;
    log.fine(String.format("Received HTTP response: status=[%d] correlationId=[%s]",
      response.getStatusCode(), getCorrelationId(response)));
    log.finest(() -> String.format("Received HTTP response, headers: %s body [%s]",
      response.getHeaders(), response.getBodyAsString()));
  }

  //endregion Private Implementation Methods

  private final static Logger log = Logger.getLogger("cloudLink.forge.msg");
}
