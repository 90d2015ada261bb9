/*
 * Builds the HTTP POST that ends a backup on the NCS recovery service. The constructor reads the
 * registration host from the federated authenticator and the request properties from the backup
 * channel config. It then opens a JSON object. add records the backup id and, for Azure upload
 * statuses, writes the initiator, notes and algorithm metadata into that object. toMessage closes
 * the object and sends it to the URL for that backup, so add must run before toMessage. getFuture
 * passes only success or failure on to the channel future.
 */
package com.tridium.cloudLink.ncs.msg;

import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.azure.file.AzureFileUploadStatus;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.IFileUploadStatus;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.ncs.channel.BNcsBackupChannelConfig;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NcsHttpEndBackupHandler implements IEndFileUploadHandler
{
  public NcsHttpEndBackupHandler(BChannelConfig channelConfig)
  {
    config = (BNcsBackupChannelConfig) channelConfig;
    host = ((BFederatedIdentityAuthenticator) config.getAuthenticator(IEndFileUploadHandler.getOperationId()))
            .getRegistrationHost();
    requestProps = config.getRequestProps();
    // The cert alias is taken out of the map, so it is not sent with the request properties. It is
    // passed to the builder on its own instead. If the key is absent, certAlias is null.
    certAlias = (String) requestProps.remove("cert-alias");

    // The JSON object must be open before add writes keys into it.
    initializeMessage();
  }

  @Override
  public int add(final IFileUploadStatus value)
  {
    // Each call overwrites backupID, so the id from the last status added is the one used in the
    // URL.
    backupID = value.getInfo().getCorrelationId();
    // Other status types add nothing to the body, so the closed object may be empty.
    if (value instanceof AzureFileUploadStatus)
    {
      Map<String, Object> backupMetadata = ((AzureFileUploadStatus) value).getRequest().getMetadata();
        jsonSerializer.key("initiator").value(backupMetadata.get("initiator"));
        jsonSerializer.key("notes").value(backupMetadata.get("notes"));
        jsonSerializer.key("algorithm").value(backupMetadata.get("algorithm"));
    }
    // The size is the JSON buffered so far plus room for the closing brace. For example, a buffer
    // of 40 characters gives 41.
    return this.stringWriter.getBuffer().length() + MSG_END_SIZE;
  }

  @Override
  public CompletableFuture<IMessageResponse> getFuture(final CompletableFuture<Void> channelFuture,
    final IMessage message)
  {
    // When reqFuture completes, channelFuture is completed with null on success or with the same
    // error on failure. The response body is never read.
    CompletableFuture<IMessageResponse> reqFuture = new CompletableFuture<>();
    reqFuture
      .whenComplete((resp, err) -> {
        if (err != null)
        {
          channelFuture.completeExceptionally(err);
        }
        else
        {
          channelFuture.complete(null);
        }
      });
    return reqFuture;
  }

  @Override
  public IMessage toMessage(final boolean isFinal)
  {
    URL url = null;
    try
    {
      url = new URL("https://" + host + "/api/v1/recover/backups/" + this.backupID);
    }
    catch (MalformedURLException ex)
    {
      // The exception is attached to the log record only when FINE is enabled. url stays null and
      // is still handed to the builder.
      log.log(Level.WARNING, "Unable to build URL for end backup request", log.isLoggable(Level.FINE) ? ex : null);
    }
    this.jsonSerializer.endObject();

    // The writer is flushed before its buffer is read into the request body.
    this.stringWriter.flush();
    HttpRequestMessage msg = new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, requestProps)
      .mimeType("application/json")
      .body(stringWriter.toString())
      .certAlias(certAlias)

      .build();
    return msg;
  }

  /**
   * Starts a fresh buffer and opens the top-level JSON object. The constructor calls it once.
   */
  protected void initializeMessage()
  {
    this.stringWriter = new StringWriter();
    this.jsonSerializer = QuickJSONWriter.make(stringWriter);
    this.jsonSerializer.object();
  }

  private String backupID;
  private StringWriter stringWriter;
  private JSONWriter jsonSerializer;
  private final String host;
  private final String certAlias;
  private final Map<String, Object> requestProps;
  private final BNcsBackupChannelConfig config;
  private static final int MSG_END_SIZE = 1; // room for the closing brace of the JSON object
  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");
}
