/*
 * Extends the Forge model channel so that, after a model export closes, the cloud is asked over a
 * separate HTTP transport how ingestion of that export went. registerOps binds the
 * ingestion-status operation to modelIngestionTransport, so lookups by that operation id find it.
 * closeModel then gets a handler, configures it with the system GUID, enqueues its message and
 * writes the outcome to the job log. getRequestProps supplies the request properties that the
 * handlers read in their constructors.
 */
package com.tridium.cloudLink.ncs.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.msg.IGetModelIngestionStatusHandler;
import com.tridium.cloudLink.msg.IModelIngestStatusResult;
import com.tridium.cloudLink.ncs.msg.NcsModelIngestStatusResult;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.job.BJob;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The default transport is HTTP with federated-identity auth; the ingestion-status handler casts
 * this operation's authenticator to BFederatedIdentityAuthenticator, so the auth type must stay
 * compatible with that cast.
 */
@NiagaraType
@NiagaraProperty(name = "modelIngestionTransport", type = "BTransportConfig",
                 defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED, DEFAULT_MAX_MESSAGE_SIZE)", flags = 1)
public class BNcsModelChannelConfig extends BForgeModelChannelConfig {
    
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    ////////////////////////////////////////////////////////////////
    // Property "modelIngestionTransport"
    ////////////////////////////////////////////////////////////////
      
      /**
       * Slot for the {@code modelIngestionTransport} property.
       * @see #getModelIngestionTransport
       * @see #setModelIngestionTransport
       */
      public static final Property modelIngestionTransport = newProperty(1, new BTransportConfig("HTTP", "FederatedIdentity", 10000000),null);
      
      /**
       * Get the {@code modelIngestionTransport} property.
       * @see #modelIngestionTransport
       */
      public BTransportConfig getModelIngestionTransport() { return (BTransportConfig)get(modelIngestionTransport); }
      
      /**
       * Set the {@code modelIngestionTransport} property.
       * @see #modelIngestionTransport
       */
      public void setModelIngestionTransport(BTransportConfig v) { set(modelIngestionTransport,v,null); }

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNcsModelChannelConfig.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public void started() throws Exception {
        super.started();
    }

    @Override
    protected void registerOps() {
        // Inherited mappings are registered first, then the ingestion-status operation id is
        // mapped to the modelIngestionTransport config.
        super.registerOps();
        operationMap.put(IGetModelIngestionStatusHandler.getOperationId(), getModelIngestionTransport());
    }

    public Map<String, Object> getRequestProps() {
        // Each call returns a fresh map, so a handler can remove "cert-alias" from its copy
        // without affecting any other caller.
        final Map<String, Object> props = new HashMap<>();
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                // doPrivileged runs the authenticator with this code's permissions rather than the
                // caller's while it adds its properties into props.
                getAuthenticator(getModelIngestionTransport()).addMessageHandlerProperties(getTransport(getModelIngestionTransport()), null,
                        props);
                return null;
            }
        });
        // Each call gets a new random id, so each handler built from these props sends its own
        // X-Correlation-Id.
        String correlationId = UUID.randomUUID().toString();
        log.fine(() -> "CorrelationId: " + correlationId);
        props.put("X-Correlation-Id", correlationId);
        return props;
    }

    protected void configureIngestionStatusHandler(IGetModelIngestionStatusHandler handler) {
        // The system GUID becomes the device id path segment of the ingestion-status URL.
        handler.add(getSystemGuid());
    }

    /**
     * Once the model is closed, asks the cloud for the ingestion status of this export's
     * iteration and logs it in the job; a failed request is logged and does not fail the export.
     */
    @Override
    public CompletableFuture<Map<String, Object>> closeModel(BJob job, BCloudConnectionService ccs, Map<String, Object> modelProperties) {
        return super.closeModel(job, ccs, modelProperties).thenCompose(props -> {
            // This future is completed by the handler's future once the response is parsed, or
            // exceptionally by the catch below.
            CompletableFuture<IModelIngestStatusResult> status = new CompletableFuture<>();
            try {
                BAbstractTransport transport = getTransport(IGetModelIngestionStatusHandler.getOperationId());
                // The handler factory is found by transport type; if none exists, the
                // IllegalStateException goes to the catch and is only logged.
                IGetModelIngestionStatusHandler handler = ((BAbstractCloudLinkHandlerFactory) ccs.getMessageHandlerFactory(transport.getTransportType())
                        .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory.")))
                        .getMessageHandler(IGetModelIngestionStatusHandler.class, this);
                configureIngestionStatusHandler(handler);
                // Pairs the request with a future that completes status, and with the transport's
                // retry count.
                MessageWrapper<IMessage> wrapper = new MessageWrapper<>(handler.toMessage(), handler.getFuture(status), transport.getMessageRetries());
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                    enqueueMessage(IGetModelIngestionStatusHandler.getOperationId(), wrapper);
                    return null;
                });
                // Lets the transport know that a message is waiting in its queue.
                transport.notifyPending();
            } catch (Exception e) {
                status.completeExceptionally(e);
            }
            // Both branches return the props from super.closeModel; the stack trace is attached
            // only when FINE logging is enabled.
            return status.handle((result, err) -> {
                if (err != null) {
                    log.log(Level.INFO, "Unable to get the model ingestion status: " + err, log.isLoggable(Level.FINE) ? err : null);
                } else {
                    job.log().message("Model ingestion status: " + ((NcsModelIngestStatusResult) result).getStatus());
                }
                return props;
            });
        });
    }

}
