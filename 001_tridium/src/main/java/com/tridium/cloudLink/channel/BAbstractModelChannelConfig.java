/*
 * Sends model open and close requests for a channel that exports a model to the cloud. Each
 * request checks the export job, picks the transport registered for its operation id, gets a
 * handler from the message factory for the platform and transport type, and queues a wrapped
 * message on that transport. Results arrive through the returned future, which the handler's
 * future feeds. Errors raised while building or queueing a request complete that future
 * exceptionally instead of being thrown. Close can instead pass a FileUploadRequest to the
 * channel's file uploader or skip sending when the handler has no message. Helpers map history
 * record types to data type names.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.file.FileUploadRequest;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.msg.ISendModelCloseHandler;
import com.tridium.cloudLink.msg.ISendModelOpenHandler;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.job.BJob;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.util.Lexicon;

/**
 * Abstract config used by channels which can export a model to the cloud.
 */
@NiagaraType
public abstract class BAbstractModelChannelConfig
    extends BMultiTransportChannelConfig
{
//region Type
    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAbstractModelChannelConfig.class);

//endregion Type

//region Model
    public CompletableFuture<Map<String, Object>> openModel(BJob job,
                                                            BCloudConnectionService connectionService,
                                                            Map<String, Object> modelProperties)
    {
        // Exceptions thrown inside the try complete this future exceptionally, and the same future
        // is returned on every path.
        final CompletableFuture<Map<String, Object>> openModelFuture = new CompletableFuture<>();
        try
        {
            // Throws InterruptedException when the job is no longer alive; that exception ends up
            // on the future.
            checkJobStatus(job);
            final BAbstractTransport transport = getTransport(ISendModelOpenHandler.getOperationId());

            // canSend is checked before the handler is built, so nothing is queued for a transport
            // that cannot send.
            if (!transport.canSend())
            {
                openModelFuture.completeExceptionally(new IllegalStateException("Model Open message was not sent because transport cannot send messages"));
                return openModelFuture;
            }

            // orElseThrow fails the future when no factory is registered for this platform type
            // and transport type.
            final BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory) connectionService.getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                    .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

            final ISendModelOpenHandler openModelHandler = msgFactory.getMessageHandler(ISendModelOpenHandler.class, this);
            // The handler gets a read-only view, so it cannot change the caller's map.
            openModelHandler.setProperties(Collections.unmodifiableMap(modelProperties));

            // The wrapper ties the message to the handler's future, which is derived from
            // openModelFuture, and takes the transport's retry count.
            final MessageWrapper<IMessage> wrapper = new MessageWrapper<>(openModelHandler.toMessage(),
                    openModelHandler.getFuture(openModelFuture),
                    transport.getMessageRetries());

            // doPrivileged makes the queue operation run with this code's own permissions rather
            // than those of the calling code.
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                enqueueMessage(ISendModelOpenHandler.getOperationId(), wrapper);
                return null;
            });

            // Called after enqueueing so the transport finds the new message when it is notified.
            transport.notifyPending();
        }
        catch (Exception e)
        {
            openModelFuture.completeExceptionally(e);
        }
        return openModelFuture;
    }


    public CompletableFuture<Map<String, Object>> closeModel(BJob job,
                                                             BCloudConnectionService connectionService,
                                                             Map<String, Object> modelProperties)
    {
        final CompletableFuture<Map<String, Object>> closeModelFuture = new CompletableFuture<>();
        try
        {
            checkJobStatus(job);
            final BAbstractTransport transport = getTransport(ISendModelCloseHandler.getOperationId());
            if (!transport.canSend())
            {
                closeModelFuture.completeExceptionally(new IllegalStateException("Model Close message was not sent because transport cannot send messages"));
                return closeModelFuture;
            }
            final BAbstractCloudLinkHandlerFactory msgFactory = (BAbstractCloudLinkHandlerFactory) connectionService.getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                    .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));

            // try-with-resources closes the handler at the end of this block, which can happen
            // before an asynchronous upload started below has finished.
            try(ISendModelCloseHandler closeModelHandler = msgFactory.getMessageHandler(ISendModelCloseHandler.class, this))
            {
                closeModelHandler.setProperties(Collections.unmodifiableMap(modelProperties));
                IMessage message = closeModelHandler.toMessage();
                if (message == null)
                {
                    // When there is nothing to send, nothing is queued and the handler's
                    // two-argument getFuture receives the outer future and null.
                    closeModelHandler.getFuture(closeModelFuture, null);
                }
                else
                {
                    // not all model handlers send messages directly to the cloud
                    // but instead queue up a FileUploadRequest to send later
                    // for example, the CSOM handler follows the process here
                    if (message instanceof FileUploadRequest)
                    {
                        // Empty when the config has no channel or the service has no uploader for
                        // it.
                        Optional<FileUploader> optUploader = getChannel().flatMap(c -> connectionService.getFileUploader(c));
                        if (optUploader.isPresent())
                        {
                            FileUploader uploader = optUploader.get();
                            CompletableFuture<IMessageResponse> messageFuture = closeModelHandler.getFuture(closeModelFuture);
                            // The upload result is passed to the handler's message future: an
                            // error is forwarded as is, and success completes it with null.
                            uploader.upload((FileUploadRequest) message)
                                    .whenComplete((resp, err) ->
                                    {
                                        if (err != null)
                                        {
                                            messageFuture.completeExceptionally(err);
                                        }
                                        else
                                        {
                                            messageFuture.complete(null);
                                        }
                                    });
                        }
                        else
                        {
                            log.warning("Unable to get file uploader to upload csom file.");
                            // The outer future fails directly and the handler's future is not
                            // used.
                            closeModelFuture.completeExceptionally(new Exception("unable to get file uploader"));
                        }
                    }
                    else
                    {
                        // Other messages are queued the same way as in openModel.
                        final MessageWrapper<IMessage> wrapper = new MessageWrapper<>(message,
                                closeModelHandler.getFuture(closeModelFuture),
                                transport.getMessageRetries()
                        );

                        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                            enqueueMessage(ISendModelCloseHandler.getOperationId(), wrapper);
                            return null;
                        });

                        transport.notifyPending();
                    }
                }
            }
        }
        catch (Exception e)
        {
            closeModelFuture.completeExceptionally(e);
        }
        return closeModelFuture;
    }

    public Function<BIEntity, String> getCloudIdFunction()
    {
        return CloudLinkConstants.CLOUD_ID_FUNCTION;
    }

    /**
     * When the job is alive, heartbeat is called; otherwise the InterruptedException carries a
     * lexicon message.
     */
    public static void checkJobStatus(BJob job) throws InterruptedException {
        if (job.isAlive())
        {
            job.heartbeat();
        }
        else
        {
           throw new InterruptedException(lex.getText("model.modelExportJob.statusInterrupted"));
        }
    }

    public String getDataType(TypeInfo recordType)
    {
        // Non-trend records, and trend value types that match none of the checks below, stay
        // "other".
        String dataType = "other";
        if (recordType.is(BTrendRecord.TYPE))
        {
            // Builds an instance of the record type only to read the type of its value property.
            BTrendRecord record = (BTrendRecord) recordType.getInstance().as(BTrendRecord.class);
            Property p = record.getValueProperty();
            Type propertyType = p.getType();

            // Checks run in order and the first match wins; for example, a value property whose
            // type is BINumeric gives "numeric".
            if (propertyType.is(BINumeric.TYPE))
            {
                dataType = "numeric";
            }
            else if (propertyType.is(BIBoolean.TYPE))
            {
                dataType = "boolean";
            }
            else if (propertyType.is(BIEnum.TYPE))
            {
                dataType = "enum";
            }
            else if (propertyType.is(BString.TYPE))
            {
                dataType = "string";
            }
        }
        return dataType;
    }

    protected String getDataType(BHistoryImport historyImport, HistorySpaceConnection conn)
    {
        BIHistory history = null;
        TypeInfo recordType = null;
        try
        {
            // The shorthand history id is resolved against the name of the import's device.
            BHistoryId historyId = historyImport.getHistoryId().fromShorthand(historyImport.getDevice().getName());
            history = conn.getHistory(historyId);
            if (history == null)
            {
                log.config(() -> String.format(
                        "Cannot determine data type: HistoryImport %s with historyId %s has no corresponding history in the history database",
                        historyImport,
                        historyId));
                // Returns null both here and when an exception is caught, so callers must handle a
                // null data type.
                return null;
            }

            recordType = history.getRecordType().getTypeInfo();

            return getDataType(recordType);
        }
        catch (Exception e)
        {
            final TypeInfo finalRecordType = recordType;
            // The stack trace is attached only when FINE logging is enabled; otherwise only the
            // summary line is logged.
            log.log(Level.CONFIG,
                    String.format("Exception determining data type for history import %s:%s; historyId=%s; recordType=%s", historyImport, e, historyImport.getHistoryId(), finalRecordType),
                    log.isLoggable(Level.FINE) ? e : null);
            return null;
        }
        finally
        {
            // The history is closed on every path once it has been opened, including the
            // successful return.
            if (history != null)
            {
                history.close();
            }
        }
    }
//endregion Model

//region Private Members

    protected static final Lexicon lex = Lexicon.make("cloudLink");
    protected static final Logger log = Logger.getLogger("cloudLink.channel.model");
//endregion Private Members
}
