/*
 * Builds an authenticated HTTP POST that asks Azure for a device's blob upload details, then turns
 * the JSON reply into an IFileUploadInfo. Callers set the blob name with add(), call
 * loadSensitives() to fetch connection info from the channel's authenticator, and then call
 * toMessage(), which reads hostName, id and token from that info. toMessage() clears the
 * connection info in every outcome, so each message needs its own loadSensitives() call first.
 * getFuture() returns a future that the caller completes with the HTTP response, and it forwards
 * either the parsed upload info or the error to the given upload future.
 */
package com.tridium.cloudLink.azure.msg;

import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.azure.file.AzureFileUploadInfo;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.cloudLink.file.IUploadChannelConfig;
import com.tridium.cloudLink.msg.ISensitiveMessageBuilder;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Message Handler for acquiring SAS Tokens for Azure via a REST call
 */
public class AzureGetSasUrlHandler
       implements IStartFileUploadHandler, ISensitiveMessageBuilder
{
   
   /**
    * The constructor guarantees that this also implements IUploadChannelConfig, so the cast in
    * loadSensitives cannot fail.
    */
   private final BChannelConfig config;
   
   public AzureGetSasUrlHandler(final BChannelConfig config)
   {
      // Rejecting other config types here makes a wrong channel fail at construction instead of at
      // the first upload.
      if (!(config instanceof IUploadChannelConfig))
      {
         log.info("unable to get authentication info identifier for file upload");
         throw new RuntimeException("unable to get authentication info identifier for file upload");
      }

      this.config = config;
   }
   
   ////////////////////////////////////////////////////////////////
   // ISensitiveMessageBuilder
   ////////////////////////////////////////////////////////////////

   @Override
   public void loadSensitives()
   {
      // The lookup uses the start-upload operation id and the connection info name from the
      // config; the map is kept only until the next toMessage.
      connectionInfo = config.getAuthenticator(IStartFileUploadHandler.getOperationId()).
         getConnectionInfo(((IUploadChannelConfig) config).getConnectionInfoName());
   }

   ////////////////////////////////////////////////////////////////
   // MessageBuilder
   ////////////////////////////////////////////////////////////////

   @Override
   public IMessage toMessage(boolean isFinal)
   {
      String uploadEndpoint = "";
      // A null or empty map means loadSensitives was not called since the last message, or the
      // lookup found nothing; no request is built then.
      if (connectionInfo != null && !connectionInfo.isEmpty())
      {
         HttpRequestMessage message;

         try
         {
            // The first placeholder takes the host name and the second the device id, both read as
            // plain strings from the connection info.
            uploadEndpoint = String.format(AZURE_FILE_UPLOAD_URL_TEMPLATE,
               StringWrapper.getString(connectionInfo.get("hostName")),
               StringWrapper.getString(connectionInfo.get("id")));

            // get the connection info before we try to make the message body
            String token = AccessController.doPrivileged((PrivilegedAction<String>) () -> PasswordWrapper.getPasswordValue(connectionInfo.get("token")));
            // doPrivileged reads the password with this code's own permissions rather than the
            // caller's.
            Map<String, Object> requestHeaders = CloudLinkUtils.makeSasTokenAuthHeaderMap(token);
            // escape the blob name so it cannot break out of the JSON string
            String requestBody = String.format(AZURE_FILE_UPLOAD_BODY_TEMPLATE,
               blobName == null ? null : blobName.replace("\\", "\\\\").replace("\"", "\\\""));

            HttpRequestMessage.Builder builder =
               new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, new URL(uploadEndpoint), requestHeaders).
                                     mimeType("application/json").
                                     body(requestBody);

            message = builder.build();
            // only the header names are logged, the values carry the SAS token
            log.finest(() -> String.format("Http message - headers: %s, payload [%s]", requestHeaders.keySet(), requestBody));
         }
         catch (MalformedURLException urlExcept)
         {
            String logMsg = "An error occurred while creating the URL " + uploadEndpoint;
            // The stack trace is attached only when FINE logging is on; otherwise just the message
            // is logged.
            log.log(Level.WARNING, logMsg, log.isLoggable(Level.FINE) ? urlExcept : null);
            throw new RuntimeException(logMsg, urlExcept);
         }
         finally
         {
            // Clearing here runs on success and on the rethrown failure alike, so the token is
            // never kept past one message.
            connectionInfo = null;
         }
         return message;
      }
      else
      {
         throw new RuntimeException("Connection information unavailable");
      }
   }

   @Override
   public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<IFileUploadInfo> fut,
                                                        IMessage message)
   {
      //Translate input completable future to output type
      CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
      // The transport completes the returned future; this callback only translates its result into
      // the upload-info future.
      future.whenComplete((resp, err) -> {
         // 1 complete exception if there is an error
         if (err != null)
         {
            fut.completeExceptionally(err);
         }
         else
         {
            // 2 unpack the sas stuff and populate it in IFileUploadInfo
            try
            {
               // The payload bytes are decoded as UTF-8 and parsed; a parse failure or a bad reply
               // completes fut exceptionally instead of throwing.
               IFileUploadInfo response = new AzureFileUploadInfo(new JSONObject(new String(resp.getPayload(),
                  StandardCharsets.UTF_8)));
               // complete the future
               fut.complete(response);
            }
            catch (Exception e)
            {
               fut.completeExceptionally(e);
            }
         }
      });
      return future;
   }

   ////////////////////////////////////////////////////////////////
   // Message-specific API
   ////////////////////////////////////////////////////////////////
   
   private Map<String, IValueWrapper<?>> connectionInfo;
   /**
    * Nothing clears the blob name, so it stays in use for later messages until add is called
    * again.
    */
   private String blobName;
   
   // Sets the name of the blob to upload
   @Override
   public int add(String blobName)
   {
      this.blobName = blobName;
      // This always returns 0, whatever the name.
      return 0;
   }

   ////////////////////////////////////////////////////////////////
   // Attributes
   ////////////////////////////////////////////////////////////////
   
   protected static final Logger log = Logger.getLogger("cloudLink.file.upload");
   /**
    * The first %s is the host name and the second is the device id.
    */
   private static final String AZURE_FILE_UPLOAD_URL_TEMPLATE = "https://%s/devices/%s/files?api-version=2020-03-13";
   private static final String AZURE_FILE_UPLOAD_BODY_TEMPLATE =
           "{\"blobName\":\"%s\"}";

}
