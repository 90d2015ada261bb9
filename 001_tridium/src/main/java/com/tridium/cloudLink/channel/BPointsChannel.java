/*
 * Sends point values to the cloud over this channel, taking them either from an export policy's
 * iteration or from an array of COV records. Both sendPoints overloads check the channel
 * configuration, pick the transport registered for the send-point-values operation, and get a
 * message handler from the connection service's factory for that platform and transport. Items are
 * added to the handler, and a message is queued each time the handler reports the size limit is
 * reached. Whatever remains at the end goes out as a final message. Status propagation also
 * refreshes each export policy.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BAbstractCloudLinkHandlerFactory;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.msg.ISendPointValuesHandler;
import com.tridium.cloudLink.points.BPointExportPolicy;
import com.tridium.cloudLink.points.BPointExportPolicyContainer;
import com.tridium.cloudLink.points.CovRecord;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIObject;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Cloud Link point management channel.
 */
@NiagaraType(
)
@NiagaraProperties({
        // Overrides the inherited channelType so this channel reports the point channel type.
        @NiagaraProperty(
                name = "channelType",
                type = "BString",
                defaultValue = "BString.make(CLOUD_LINK_CHANNEL_POINT)",
                flags = 1,
                override = true
        ),
        @NiagaraProperty(
                name = "policies",
                type = "BPointExportPolicyContainer",
                defaultValue = "new BPointExportPolicyContainer()",
                flags = 256
        )
})
public class BPointsChannel extends BAbstractClientChannel {

//region Property "channelType"
    
    /**
     * Slot for the {@code channelType} property.
     */
    public static final Property channelType = newProperty(1, BString.make("Point"), null);
    
//endregion Property "channelType"

//region Property "policies"
    
    /**
     * Slot for the {@code policies} property.
     * @see #getPolicies
     * @see #setPolicies
     */
    public static final Property policies = newProperty(256, new BPointExportPolicyContainer(), null);
    
    /**
     * Get the {@code policies} property.
     * @see #policies
     */
    public BPointExportPolicyContainer getPolicies() { return (BPointExportPolicyContainer)get(policies); }
    
    /**
     * Set the {@code policies} property.
     * @see #policies
     */
    public void setPolicies(BPointExportPolicyContainer v) { set(policies, v, null); }
    
//endregion Property "policies"

//region Type

    @Override
    public Type getType() { return TYPE; }

    // getType returns this registered type for every instance.
    public static final Type TYPE = Sys.loadType(BPointsChannel.class);

//endregion Type

    private static final String SEND_POINTS_ERROR = "Could not send points";

//region Services
    
    public Type[] getServiceTypes() {
        // Only this channel's own type is offered as a service type.
        return new Type[] { TYPE };
    }



//endregion Services

    @Override
    public BIcon getIcon() {
        // The icon path comes from the lexicon, so it can change without code edits.
        return BIcon.make(lex.getText("PointsChannel.icon"));
    }

    @Override
    protected void propagateStatus() {
        super.propagateStatus();
        // Walks every child of the container type, not only the policies property.
        for (BPointExportPolicyContainer container : getChildren(BPointExportPolicyContainer.class)) {
            for (BPointExportPolicy policy : container.getChildren(BPointExportPolicy.class)) {
                // Runs after the superclass propagation, so each policy updates after the
                // channel's own status.
                policy.updateStatus();
            }
        }
    }

    /**
     * Sends the points that are configured by the given policy.
     *
     * @param policy the policy whose points are sent
     * @return a list of Completable future booleans. The future completes exceptionally if the channel
     *     configuration is invalid, and completes with false if the transport cannot send.
     */
    public List<CompletableFuture<Boolean>> sendPoints(BPointExportPolicy policy) {
        // Configuration errors come back inside the returned list rather than as a thrown
        // exception.
        Optional<String> errMsg = checkChannelConfig();
        List<CompletableFuture<Boolean>> rv = new ArrayList<>();
        if (errMsg.isPresent()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            // The single failed future carries the joined error text, so callers must inspect
            // futures to see why nothing was sent.
            future.completeExceptionally(new IllegalStateException(errMsg.get()));
            rv.add(future);
            return rv;
        }
        // The transport is chosen per operation id.
        BAbstractTransport transport = getChannelConfig().getTransport(ISendPointValuesHandler.getOperationId());
        // When sending is impossible, nothing is queued and the caller gets one future holding
        // false.
        if (!transport.canSend()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            rv.add(future);
            return rv;
        }
        // Unlike the checks above, a missing service or factory throws IllegalStateException
        // straight to the caller.
        BAbstractCloudLinkHandlerFactory msgFactory =
                ((BCloudConnectionService) getConnectionService()
                .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
                .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
        BChannelConfig config = getChannelConfig();
        ISendPointValuesHandler pointValuesHandler = msgFactory.getMessageHandler(ISendPointValuesHandler.class, config);
        // Consumes the policy as an iterator, so its position advances with each item sent.
        while (policy.hasNext()) {
            BIObject bObject = policy.next();
            // The limit is tested after each add, so a message can reach or pass it. For example,
            // with a limit of 1000000, an add returning 1000200 queues a non-final message and the
            // loop continues.
            if (pointValuesHandler.add(bObject) >= config.getMaxMessageSize(ISendPointValuesHandler.getOperationId())) {
                rv.add(sendMessage(pointValuesHandler, transport, false)
                );
            }
        }
        // Leftover data is sent flagged as final.
        if (pointValuesHandler.hasData()) {
            rv.add(sendMessage(pointValuesHandler, transport, true));
        }
        // Holds one future per queued message. If nothing was added and no data remains, the list
        // is empty.
        return rv;
    }

    /**
     * Pass the CovRecord objects to the handler.
     */
    public List<CompletableFuture<Boolean>> sendPoints(CovRecord[] records) {
        // Same flow as the policy overload, except the items come from an array; a null array
        // fails in the loop below.
        Optional<String> errMsg = checkChannelConfig();
        List<CompletableFuture<Boolean>> rv = new ArrayList<>();
        if (errMsg.isPresent()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException(errMsg.get()));
            rv.add(future);
            return rv;
        }
        BAbstractTransport transport = getChannelConfig().getTransport(ISendPointValuesHandler.getOperationId());
        if (!transport.canSend()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            rv.add(future);
            return rv;
        }
        BAbstractCloudLinkHandlerFactory msgFactory =
                ((BCloudConnectionService) getConnectionService()
                .orElseThrow(() -> new IllegalStateException("Unable to locate Cloud Connection Service.")))
                .getMessageHandlerFactory(getPlatformType(), transport.getTransportType())
                .orElseThrow(() -> new IllegalStateException("Unable to locate message handler factory."));
        BChannelConfig config = getChannelConfig();
        ISendPointValuesHandler pointValuesHandler = msgFactory.getMessageHandler(ISendPointValuesHandler.class, config);
        // Records are added in array order, so message order follows it.
        for (CovRecord record : records) {
            if (pointValuesHandler.add(record) >= config.getMaxMessageSize(ISendPointValuesHandler.getOperationId())) {
                rv.add(sendMessage(pointValuesHandler, transport, false)
                );
            }
        }
        if (pointValuesHandler.hasData()) {
            rv.add(sendMessage(pointValuesHandler, transport, true));
        }
        return rv;
    }

    // Builds one message from the handler's current content, queues it and wakes the transport.
    private CompletableFuture<Boolean> sendMessage(ISendPointValuesHandler pointValuesHandler,
                                                   BAbstractTransport transport,
                                                   boolean isFinal) {
        // This future is what callers see. The handler's getFuture supplies the future stored in
        // the wrapper, and that future links the send result back to this one.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // The retry count comes from the transport, so each transport sets how often a message is
        // retried.
        MessageWrapper<IMessage> wrapper = new MessageWrapper<>(pointValuesHandler.toMessage(isFinal),
                pointValuesHandler.getFuture(future),
                transport.getMessageRetries());
        // doPrivileged runs the enqueue with this code's permissions rather than those of the
        // calling code.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            getChannelConfig().enqueueMessage(ISendPointValuesHandler.getOperationId(), wrapper);
            return null;
        });
        // Notifying only after the enqueue ensures the transport finds the message when it checks
        // its queue.
        transport.notifyPending();
        return future;
    }


//region Service methods

    private Optional<String> checkChannelConfig() {
        // For example, "No transport;No authenticator;" becomes "No transport;No authenticator".
        // An empty builder gives Optional.empty, which means the configuration is usable.
        StringBuilder err = checkChannelConfigCommon(SEND_POINTS_ERROR);
        // drop the trailing separator
        return err.length() > 0 ? Optional.of(err.substring(0, err.length() - 1)) : Optional.empty();
    }

//endregion Service methods
}
