package com.tridium.cloudLink.file;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.ISensitiveMessageBuilder;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Base class for platform uploaders. Subclasses supply doUpload, and this class sends the start
 * and end messages to the cloud.
 */
public abstract class FileUploader
{
    /**
     * The methods of this class provide a wrapper for a platform-specific file upload.
     * @param channel the channel that the file upload is associated to.
     */
    protected FileUploader(BAbstractClientChannel channel)
    {
        this.channel = channel;
        // These are defaults. A subclass may assign other handler types, and must do so before
        // upload is called.
        startUploadClass = IStartFileUploadHandler.class;
        endUploadClass = IEndFileUploadHandler.class;
    }


    /**
     * Perform an asynchronous file upload.
     * @param request details about the file to upload.
     * @return a CompletableFuture that completes exceptionally if an error is encountered.
     */
    public CompletableFuture<Void> upload(FileUploadRequest request)
    {
        // Exceptions thrown synchronously by initializeTransfer, such as IllegalStateException
        // when no service or factory is found, escape upload() instead of failing this future.
        CompletableFuture<Void> uploadFuture = new CompletableFuture<>();
        // Attempt to get a corresponding upload URL from the cloud; the upload continues asynchronously.
        initializeTransfer(request.getFileName()).whenCompleteAsync((resp, err) ->
        {
            // This callback runs on the default async executor. A failed start skips both the
            // upload and the end message.
            if (err != null)
            {
                uploadFuture.completeExceptionally(err);
            }
            else
            {
                try
                {
                // Perform upload
                doUpload(request, resp).whenComplete((statusResp, statusErr) ->
                {
                    IFileUploadStatus status;
                    if (statusErr != null)
                    {
                        // Wrap the upload error as a status so finalizeTransfer still runs. That
                        // call then returns failed without sending an end message.
                        status = new IFileUploadStatus()
                        {
                            @Override
                            public IFileUploadInfo getInfo()
                            {
                                return resp;
                            }

                            @Override
                            public Throwable getError()
                            {
                                return statusErr;
                            }
                        };
                    }
                    else
                    {
                        status = statusResp;
                    }
                    try
                    {
                    // Send notification to the cloud.
                    finalizeTransfer(status).whenComplete((notifyResp, notifyErr) ->
                    {
                        // An upload error is reported ahead of any notification error.
                        if (status.getError() != null)
                        {
                            uploadFuture.completeExceptionally(status.getError());
                        }
                        else if (notifyErr != null)
                        {
                            uploadFuture.completeExceptionally(notifyErr);
                        }
                        else
                        {
                            uploadFuture.complete(null);
                        }
                    });
                    }
                    catch (RuntimeException e)
                    {
                        uploadFuture.completeExceptionally(e);
                    }
                });
                }
                catch (RuntimeException e)
                {
                    uploadFuture.completeExceptionally(e);
                }
            }
        });
        return uploadFuture;
    }


    /**
     * Notify the upload API that the upload is beginning.
     * @param fileName the name of the file to be uploaded.
     * @return a CompletableFuture containing a response from the cloud.
     */
    protected CompletableFuture<IFileUploadInfo> initializeTransfer(String fileName)
    {
        CompletableFuture<IFileUploadInfo> future = new CompletableFuture<>();
        // Bind the start message to the cloud.
        BChannelConfig config = channel.getChannelConfig();
        BAbstractTransport transport = config.getTransport(IStartFileUploadHandler.getOperationId());
        // Return an errored future if the transport is unavailable.
        if (!transport.canSend())
        {
            // Return an already-failed future instead of queueing a message that cannot go out.
            log.warning("Could not initialize file upload because the transport cannot send messages");
            future.completeExceptionally(new IOException("Transport unavailable"));
            return future;
        }
        // noinspection unchecked
        BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory) ((BCloudConnectionService) channel.getConnectionService()
          .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
          .getMessageHandlerFactory(channel.getPlatformType(), transport.getTransportType())
          .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
        // The handler type comes from startUploadClass, so a subclass can substitute its own.
        IStartFileUploadHandler messageHandler = msgFactory.getMessageHandler(startUploadClass, config);
        messageHandler.add(fileName);
        // Sensitive fields are loaded under doPrivileged, so this code's own permissions apply
        // rather than those of the caller of upload.
        if (messageHandler instanceof ISensitiveMessageBuilder)
        {
            AccessController.doPrivileged((PrivilegedAction<Object>) () ->
            {
                ((ISensitiveMessageBuilder) messageHandler).loadSensitives();
                return null;
            });
        }
        // getFuture links the cloud's response to the returned future. The retry count follows the
        // transport's setting.
        MessageWrapper<IMessage> wrapper = new MessageWrapper<>(messageHandler.toMessage(),
          messageHandler.getFuture(future), transport.getMessageRetries());
        AccessController.doPrivileged((PrivilegedAction<Void>) () ->
        {
            // This call may block until the queue accepts the message.
            config.blockingEnqueueMessage(IStartFileUploadHandler.getOperationId(), wrapper);
            return null;
        });
        // Wake the transport after enqueueing so it picks up the new message.
        transport.notifyPending();
        return future;
    }


    /**
     * Perform the file upload.
     * @param request the details about the upload.
     * @param uploadInfo the response from the cloud indicating where the file should be uploaded to,
     *                   along with the correlation id.
     * @return a Completable future which completes exceptionally if an error occurs.
     */
    protected abstract CompletableFuture<IFileUploadStatus> doUpload(FileUploadRequest request,
                                                                     IFileUploadInfo uploadInfo);


    /**
     * Notify the upload API that the upload has completed.
     * @param status the upload details.
     * @return a Completable Future that completes exceptionally if an error occurs.
     */
    protected CompletableFuture<Void> finalizeTransfer(IFileUploadStatus status)
    {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // A failed upload is not reported to the cloud; the error passes straight through.
        if (status.getError() != null)
        {
            future.completeExceptionally(status.getError());
            return future;
        }
        // Bind the end message to the cloud.
        BChannelConfig config = channel.getChannelConfig();
        BAbstractTransport transport = config.getTransport(IEndFileUploadHandler.getOperationId());
        // Return an errored future if the transport is unavailable.
        if (!transport.canSend())
        {
            log.warning("Could not send upload notification because the transport cannot send messages");
            future.completeExceptionally(new IOException("Transport unavailable"));
            return future;
        }
        // noinspection unchecked
        BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory) ((BCloudConnectionService) channel.getConnectionService()
          .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
          .getMessageHandlerFactory(channel.getPlatformType(), transport.getTransportType())
          .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
        IEndFileUploadHandler messageHandler = msgFactory.getMessageHandler(endUploadClass, config);
        messageHandler.add(status);


        if (messageHandler instanceof ISensitiveMessageBuilder)
        {
            AccessController.doPrivileged((PrivilegedAction<Object>) () ->
            {
                ((ISensitiveMessageBuilder) messageHandler).loadSensitives();
                return null;
            });
        }
        MessageWrapper<IMessage> wrapper = new MessageWrapper<>(messageHandler.toMessage(),
          messageHandler.getFuture(future), transport.getMessageRetries());
        AccessController.doPrivileged((PrivilegedAction<Void>) () ->
        {
            config.blockingEnqueueMessage(IEndFileUploadHandler.getOperationId(), wrapper);
            return null;
        });
        transport.notifyPending();
        return future;
    }

    /**
     * The channel that the upload is associated to.
     */
    protected final BAbstractClientChannel channel;
    /**
     * The class that creates the message handler for sending a start upload message.
     */
    protected Class<? extends IStartFileUploadHandler> startUploadClass;
    /**
     * The class that creates the message handler for sending an end upload message.
     */
    protected Class<? extends IEndFileUploadHandler> endUploadClass;
    /**
     * The shared logger.
     */
    protected static final Logger log = Logger.getLogger("cloudLink.file.upload");
}
