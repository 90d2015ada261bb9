package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BNullClientAuthenticator;
import com.tridium.cloudLink.queue.BAbstractMessageQueue;
import com.tridium.cloudLink.queue.BInMemoryMessageQueue;
import com.tridium.cloudLink.transport.BAbstractConnectionlessTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BNullTransport;

import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * Captures the configuration that specifies a tuple consisting of a message delivery transport type and an
 * authenticator id.
 */
@NiagaraType
@NiagaraProperties({
    @NiagaraProperty(
        name = "transportType",
        type = "BString",
        defaultValue = "BString.DEFAULT",
        flags = 1
    ),
    @NiagaraProperty(
        name = "authenticatorId",
        type = "BString",
        defaultValue = "BString.DEFAULT",
        flags = 1
    ),
    @NiagaraProperty(
        name = "channelQueue",
        type = "BAbstractMessageQueue",
        defaultValue = "new BInMemoryMessageQueue(5000000)"
    ),
    @NiagaraProperty(
        name = "maxMessageSize",
        type = "int",
        defaultValue = "1000000",
        facets = {@Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"byte\")")}
    )
})
public class BTransportConfig extends BComponent {

//region Property "transportType"

    /**
     * Slot for the {@code transportType} property.
     * @see #getTransportType
     * @see #setTransportType
     */
    public static final Property transportType = newProperty(1, BString.DEFAULT, null);

    /**
     * Get the {@code transportType} property.
     * @see #transportType
     */
    public String getTransportType() { return getString(transportType); }

    /**
     * Set the {@code transportType} property.
     * @see #transportType
     */
    public void setTransportType(String v) { setString(transportType, v, null); }

//endregion Property "transportType"

//region Property "authenticatorId"

    /**
     * Slot for the {@code authenticatorId} property.
     * @see #getAuthenticatorId
     * @see #setAuthenticatorId
     */
    public static final Property authenticatorId = newProperty(1, BString.DEFAULT, null);

    /**
     * Get the {@code authenticatorId} property.
     * @see #authenticatorId
     */
    public String getAuthenticatorId() { return getString(authenticatorId); }

    /**
     * Set the {@code authenticatorId} property.
     * @see #authenticatorId
     */
    public void setAuthenticatorId(String v) { setString(authenticatorId, v, null); }

//endregion Property "authenticatorId"

//region Property "channelQueue"

    /**
     * Slot for the {@code channelQueue} property.
     * @see #getChannelQueue
     * @see #setChannelQueue
     */
    public static final Property channelQueue = newProperty(0, new BInMemoryMessageQueue(5000000), null);
    
    /**
     * Get the {@code channelQueue} property.
     * @see #channelQueue
     */
    public BAbstractMessageQueue getChannelQueue() { return (BAbstractMessageQueue)get(channelQueue); }
    
    /**
     * Set the {@code channelQueue} property.
     * @see #channelQueue
     */
    public void setChannelQueue(BAbstractMessageQueue v) { set(channelQueue, v, null); }
    
//endregion Property "channelQueue"

//region Property "maxMessageSize"

    /**
     * Slot for the {@code maxMessageSize} property.
     * The max message size allowed, in bytes
     * @see #getMaxMessageSize
     * @see #setMaxMessageSize
     */
    public static final Property maxMessageSize = newProperty(0, 1000000,
            BFacets.make("units", BUnit.getUnit("byte")));
    
    /**
     * Get the {@code maxMessageSize} property.
     * The max message size allowed, in bytes
     * @see #maxMessageSize
     */
    public int getMaxMessageSize() { return getInt(maxMessageSize); }
    
    /**
     * Set the {@code maxMessageSize} property.
     * The max message size allowed, in bytes
     * @see #maxMessageSize
     */
    public void setMaxMessageSize(int v) { setInt(maxMessageSize, v, null); }
    
//endregion Property "maxMessageSize"

//region Type

    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BTransportConfig.class);

//endregion Type

//region Construction

    /**
     * Default constructor required because Niagara
     */
    public BTransportConfig() {}

    /**
     * Creates the object with the specified transport type and endpoint authenticator ID
     */
    public BTransportConfig(String transportType, String endpointAuthenticatorId) {
        setTransportType(transportType);
        setAuthenticatorId(endpointAuthenticatorId);
    }

    /**
     * Creates the object with the specified transport type, endpoint authenticator ID and message size
     */
    public BTransportConfig(String transportType, String endpointAuthenticatorId, int maxMsgSize) {
        this(transportType, endpointAuthenticatorId);
        setMaxMessageSize(maxMsgSize);
    }

//endregion Construction

//region Framework

    @Override
    public final Object fw(int x, Object a, Object b, Object c, Object d) {
        // 11 = started, 12 = stopped, 2 = changed
        switch(x) {
            case 11: fwStarted(); break;
            case 12: fwStopped(); break;
            case 2: fwChanged((Property)a); break;
            default: break;
        }
        // The superclass is always called after local handling, including for codes handled here.
        return super.fw(x, a, b, c, d);
    }

    protected void fwStarted() {
        initializeAuthenticator();
        initializeTransport();
        // The min and max facets are merged into the slot's facets at start and bound maxMessageSize
        // to 10000..10000000 bytes. The default of 1000000 lies within that range.
        setFacets(maxMessageSize, BFacets.make(getSlotFacets(maxMessageSize), BFacets.make(
                BFacets.MIN, BInteger.make(CloudLinkConstants.DEFAULT_MIN_MESSAGE_SIZE),
                BFacets.MAX, BInteger.make(CloudLinkConstants.DEFAULT_MAX_MESSAGE_SIZE))));
    }

    // Changes made while stopped are ignored; fwStarted looks up both transport and authenticator
    // anyway.
    protected void fwChanged(Property prop) {
        if (!isRunning()) {
            return;
        }
        if (prop.equals(authenticatorId)) {
            // A new authenticator id only needs a fresh lookup; the transport and its queue
            // registration are left alone.
            initializeAuthenticator();
        } else if (prop.equals(transportType)) {
            // The queue is removed from the old transport before the new one is looked up, so the
            // old transport stops serving this queue.
            unregisterTransport();
            initializeTransport();
        }
    }

    // Stopping only deregisters the queue; the transport and authenticator fields keep their
    // values.
    protected void fwStopped() {
        unregisterTransport();
    }

//endregion Framework

//region Authentication

    /**
     * Returns {@code true} if the specified component is a supported parent of the BTransportConfig component
     */
    public boolean isParentLegal(BComponent parent) { return (parent instanceof BChannelConfig); }

    /**
     * Verifies that each component has a corresponding transport implementation and if applicable, an
     * authenticator implementation.
     */
    public void validateConfiguration(String prefix, StringBuilder err) {
        // The transport lookup is retried lazily, because the connection service may have been
        // unavailable at start.
        if (transport == null) {
            initializeTransport();
        }
        if (transport == null) {
            log.info(() -> String.format("%s: %s", prefix, NO_TRANSPORT));
            // Each error ends with ';', so several errors can be appended to the same builder.
            err.append(NO_TRANSPORT).append(';');
        }
        // An authenticator is required only when there is no transport, or when the transport is
        // connectionless. A connection-based transport passes without one.
        if (authenticator == null &&
            (transport == null || transport instanceof BAbstractConnectionlessTransport)) {
            initializeAuthenticator();
        }
        if (authenticator == null &&
            (transport == null || transport instanceof BAbstractConnectionlessTransport)) {
            log.info(() -> String.format("%s: %s with id %s", prefix, NO_AUTHENTICATOR, getAuthenticatorId()));
            err.append(NO_AUTHENTICATOR).append(';');
        }
    }

    /**
     * Attempts to look up the authenticator configured on this object
     */
    public void initializeAuthenticator() {
        ((BAbstractClientChannel)getParent().getParent())
                .getConnectionService()
                .ifPresent(srv -> authenticator = srv.getAuthenticator(getAuthenticatorId()));
    }

    /**
     * Attempts to locate and register the configured transport
     */
    protected void initializeTransport() {
        // This assumes the parent is a BChannelConfig, as isParentLegal requires, and that its
        // parent is a BAbstractClientChannel; otherwise the cast throws.
        final BChannelConfig config = (BChannelConfig)getParent();
        ((BAbstractClientChannel)config.getParent())
                .getConnectionService()
                .ifPresent(srv -> {
                    // Without a connection service this lambda does not run, and the field keeps
                    // its previous value. With a service, a failed lookup sets the field to null.
                    transport = srv.getTransport(getTransportType());
                    // The queue is registered right after each successful lookup.
                    // registerTransport skips a null transport.
                    registerTransport();
                });
    }

    /**
     * Attempts to register the transport with queues
     */
    protected void registerTransport() {
        if (transport != null) {
            transport.registerQueue(getChannelQueue());
        }
    }

    /**
     * Attempts to un-register the transport with its queue
     */
    protected void unregisterTransport() {
        if (transport != null) {
            transport.deregisterQueue(getChannelQueue());
        }
    }

//endregion Authentication

//region Access methods

    /**
     * Returns the configured transport, or an instance of {@link BNullTransport} if none is set, so the
     * result is never null. The transport is set at component Start or component Changed events.
     *
     * @return The non-null BAbstractTransport object
     */
    BAbstractTransport getTransport() { return transport != null ? transport : new BNullTransport(); }

    /**
     * Returns the configured authenticator, or an instance of {@link BNullClientAuthenticator} if none is set,
     * so the result is never null. The authenticator is set at component Start or component Changed events.
     *
     * @return The non-null BAbstractClientAuthenticator object
     */
    BAbstractClientAuthenticator getAuthenticator() {
        // A new null-object instance is created on every call while no authenticator is set.
        return authenticator != null ? authenticator : new BNullClientAuthenticator();
    }

    // These fields are null until a lookup succeeds. Use the getters when a non-null value is
    // needed.
    protected BAbstractTransport transport;
    protected BAbstractClientAuthenticator authenticator;

//endregion Access methods

//region Logger

    private static final Logger log = Logger.getLogger("cloudLink.channel");
    private static final String NO_AUTHENTICATOR = "No authenticator";
    private static final String NO_TRANSPORT = "No transport";

//endregion Logger
}
