/*
 * Builds an authenticated HTTP POST that tells Azure whether a file upload succeeded. add() writes
 * one JSON object, built from the first IFileUploadStatus, into a StringWriter, and toMessage()
 * sends that text as the request body. As in the start-upload handler, loadSensitives() must come
 * before each toMessage(), which clears the connection info afterwards. When isFinal is false,
 * toMessage() resets the writer so the next add() starts a new body. getFuture() only passes
 * success or failure on to a Void future and ignores the response payload.
 */
package com.tridium.cloudLink.azure.msg;

import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.IFileUploadStatus;
import com.tridium.cloudLink.file.IUploadChannelConfig;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.ISensitiveMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Message Handler for informing Azure of upload status via a REST call
 */
public class AzureUpdateFileUploadStatusHandler
   implements IEndFileUploadHandler, ISensitiveMessageBuilder
{
   /**
    * The constructor guarantees that this also implements IUploadChannelConfig, so the cast in
    * loadSensitives cannot fail.
    */
   private final BChannelConfig config;

   public AzureUpdateFileUploadStatusHandler(final BChannelConfig config)
   {
      if (!(config instanceof IUploadChannelConfig))
      {
         log.info("unable to get authentication info identifier for file upload");
         throw new RuntimeException("unable to get authentication info identifier for file upload");
      }

      this.config = config;
      // This must run before any add, because add writes through the serializer it creates.
      initializeMessage();
   }
   
   @Override
   public int add(IFileUploadStatus value)
   {
      // Only the first status per body is written; later calls leave the JSON unchanged until
      // initializeMessage resets the flag.
      if (!_hasData)
      {
         jsonSerializer.object();
         jsonSerializer.key("correlationId").value(value.getInfo().getCorrelationId());
         // statusCode will be set based on if error or not
         Throwable error = value.getError();
         boolean isSuccess = error == null;
         jsonSerializer.key("isSuccess").value(isSuccess);
         // For example, a status whose error is an IOException gives isSuccess false and
         // statusCode 400, with the exception's message as the description.
         jsonSerializer.key("statusCode").value(isSuccess ? 200L : 400L);

         // get descriptive error information for the upload
         jsonSerializer.key("statusDescription").value(isSuccess ? "File uploaded successfully"
                                                                 : error.getMessage());

         jsonSerializer.endObject();
         _hasData = true;
      }
      // This returns the number of characters written so far, so repeated calls after the first
      // return the same length.
      return stringWriter.getBuffer().length();
   }

   ////////////////////////////////////////////////////////////////
   // ISensitiveMessageBuilder
   ////////////////////////////////////////////////////////////////

   @Override
   public void loadSensitives()
   {
      // The lookup uses the end-upload operation id rather than the start-upload one.
      connectionInfo = config.getAuthenticator(IEndFileUploadHandler.getOperationId()).
         getConnectionInfo(((IUploadChannelConfig) config).getConnectionInfoName());
   }

   ////////////////////////////////////////////////////////////////
   // MessageBuilder
   ////////////////////////////////////////////////////////////////

   @Override
   public IMessage toMessage(boolean isFinal)
   {
      String uploadEndpoint = "";
      // A null or empty map means loadSensitives was not called since the last message; no request
      // is built then.
      if (connectionInfo != null && !connectionInfo.isEmpty())
      {
         HttpRequestMessage message;

         try
         {
            // The first %s is the host name and the second is the device id.
            uploadEndpoint = String.format(AZURE_FILE_UPLOAD_NOTIFICATION_URL_TEMPLATE,
               StringWrapper.getString(connectionInfo.get("hostName")),
               StringWrapper.getString(connectionInfo.get("id")));

            // get connection info before we try to make the message body
            String token = AccessController.doPrivileged((PrivilegedAction<String>) () -> PasswordWrapper.getPasswordValue(connectionInfo.get("token")));
            // Azure uses the SasToken auth
            Map<String, Object> requestHeaders = CloudLinkUtils.makeSasTokenAuthHeaderMap(token);

            // the body is the JSON written by add()
            stringWriter.flush();
            // If add was never called, the body is an empty string.
            String requestBody = stringWriter.toString();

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
            log.log(Level.WARNING, logMsg, log.isLoggable(Level.FINE) ? urlExcept : null);
            throw new RuntimeException(logMsg, urlExcept);
         }
         finally
         {
            // Clearing runs whether the URL was valid or not, so the next message needs a fresh
            // loadSensitives.
            connectionInfo = null;
         }

         // start a fresh body for the next message
         if (!isFinal)
         {
            // On a final message the buffer and _hasData are left as they are, so a later add
            // would be ignored.
            initializeMessage();
         }
         return message;
      }
      else
      {
         throw new RuntimeException("Connection information unavailable");
      }
   }

   @Override
   public CompletableFuture<IMessageResponse> getFuture(CompletableFuture<Void> channelFuture,
                                                        IMessage message)
   {
      //Translate input completable future to output type
      CompletableFuture<IMessageResponse> future = new CompletableFuture<>();
      // Any response counts as success; only an exceptional completion is passed on as a failure.
      future.whenComplete((resp, err) -> {
         if (err != null)
         {
            channelFuture.completeExceptionally(err);
         }
         else
         {
            channelFuture.complete(null);
         }
      });
      return future;
   }

   ////////////////////////////////////////////////////////////////
   // Message-specific API
   ////////////////////////////////////////////////////////////////
   protected void initializeMessage()
   {
      // A new writer and serializer replace the old ones rather than clearing them, so the last
      // message's body string stays intact.
      stringWriter = new StringWriter();
      jsonSerializer = QuickJSONWriter.make(stringWriter);
      // Resetting the flag lets the next add write a status again.
      _hasData = false;
   }

   ////////////////////////////////////////////////////////////////
   // Attributes
   ////////////////////////////////////////////////////////////////
   protected static final Logger log = Logger.getLogger("cloudLink.file.upload");

   private static final String AZURE_FILE_UPLOAD_NOTIFICATION_URL_TEMPLATE =
           "https://%s/devices/%s/files/notifications?api-version=2020-03-13";

   /**
    * This is true once add has written an object into the current buffer.
    */
   private boolean _hasData;
   private Map<String, IValueWrapper<?>> connectionInfo;
   protected StringWriter stringWriter;
   protected JSONWriter jsonSerializer;
}
