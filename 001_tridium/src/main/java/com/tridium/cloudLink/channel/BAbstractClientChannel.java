/*
 * Runs a client channel as a Niagara service that sits somewhere below a BCloudConnectionService
 * and keeps a channel config suited to its channelType and that service's platform type. On start
 * it first applies any migration of the config and then, while the config is still the
 * BNullChannelConfig placeholder, asks the ancestor service's factory for a real one. A change to
 * channelType while running swaps the config only when the factory's answer is a different class.
 * updateStatus sets or clears only the DISABLED and FAULT bits, using the enabled flag,
 * fatalFault, configFault and the parent service's status. The check helpers append problems to a
 * shared StringBuilder and log each disabled or fault episode once.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;

import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "channelType",
                type = "BString",
                defaultValue = "BString.DEFAULT",
                flags = Flags.READONLY
        ),
        @NiagaraProperty(
                name = "channelConfig",
                type = "BChannelConfig",
                defaultValue = "new BNullChannelConfig()"
        )
})
public abstract class BAbstractClientChannel extends BAbstractService implements BIRestrictedComponent
{
//region Properties
    /*-
     java.lang.String channelType
     { flags: readonly, default: BString.DEFAULT }
     -*/

    public String getChannelType() {return getString(channelType);}

    public void setChannelType(String v) {setString(channelType, v, null);}

    // Read-only for users; a change while running reaches fwChanged, which calls
    // updateChannelConfig.
    public static final Property channelType = newProperty(Flags.READONLY, BString.DEFAULT, null);

    /*-
     com.tridium.cloudLink.channel.BChannelConfig channelConfig
     { default: new BNullChannelConfig() }
     -*/

    public BChannelConfig getChannelConfig()
    {
        return (BChannelConfig) get(channelConfig);
    }

    public void setChannelConfig(BChannelConfig v) {set(channelConfig, v, null);}

    // The BNullChannelConfig default means no config has been assigned yet;
    // initializeChannelConfig replaces it when it can and raises a config fault when it cannot.
    public static final Property channelConfig = newProperty(0, new BNullChannelConfig(), null);

//endregion Properties

//region Type
    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAbstractClientChannel.class);
//endregion Type

//region Framework
    @Override
    public final Object fw(int op, Object x1, Object x2, Object x3, Object x4)
    {
        // framework callback codes: 2 changed, 11/12 started/stopped,
        // 13/14 descendants started/stopped, 15/16 service started/stopped
        switch (op)
        {
            case 11:
                fwStarted();
                break;
            case 15:
                fwServiceStarted();
                break;
            case 13:
                fwDescendantsStarted();
                break;
            case 2:
                fwChanged((Property) x1);
                break;
            case 12:
                fwStopped();
                break;
            case 16:
                fwServiceStopped();
                break;
            case 14:
                fwDescendantsStopped();
                break;
            default:
                break;
        }
        // Reached for every op, after any hook has run, so the base service handling still happens
        // and its return value is passed back; fw is final, so subclasses override the protected
        // hooks instead.
        return super.fw(op, x1, x2, x3, x4);
    }

    protected void fwStarted()
    {
        // Migration runs first so that the instanceof checks in initializeChannelConfig see the
        // migrated config.
        checkConfigMigration();
        initializeChannelConfig();
    }

    protected void fwServiceStarted() { }

    protected void fwDescendantsStarted() { }

    protected void fwChanged(Property p)
    {
        // Property changes made before the component runs are ignored; fwStarted sets up the
        // initial config instead.
        if(!isRunning())
        {
            return;
        }

        if(p.equals(channelType))
        {
            updateChannelConfig();
        }
    }

    protected void fwStopped() { }

    protected void fwServiceStopped() { }

    protected void fwDescendantsStopped() { }

    /**
     * If the channel config has changed in Niagara use the migration method to apply these changes
     */

    private void checkConfigMigration() {
        final BChannelConfig migrateTo =  getChannelConfig().checkMigration();
        // The config is replaced only when checkMigration returns an object that is not equal to
        // the current one.
        if (!getChannelConfig().equals(migrateTo)) {
            log.fine(() -> String.format("Migrating channel %s config from %s to %s",
                    getName(),
                    getChannelConfig(),
                    migrateTo)
            );
            setChannelConfig(migrateTo);
        }
    }

    /**
     * Lazily initializes the channel config from the platform's factory while it is still a BNullChannelConfig.
     */
    protected void initializeChannelConfig()
    {
        // A config that is already set is kept across restarts; only the placeholder triggers a
        // factory lookup.
        if(getChannelConfig() instanceof BNullChannelConfig)
        {
            getConnectionService()
                .flatMap(srv -> srv.getChannelConfigFactory(getPlatformType()))
                .ifPresent(fac -> setChannelConfig(fac.getChannelConfig(getChannelType())));

            // This clears the fault even when no service or factory was found, so the second check
            // below is what leaves the fault set in that case.
            clearConfigFault();
        }

        if(getChannelConfig() instanceof BNullChannelConfig)
        {
            setConfigFault();
        }
    }

//endregion Framework

//region Channel Config
    public void updateChannelConfig()
    {
        // The Optional is empty when there is no connection service ancestor or no factory for the
        // platform type, and then nothing changes.
        final Optional<BChannelConfig> newConfig = getConnectionService()
                .flatMap(srv -> srv.getChannelConfigFactory(getPlatformType()))
                .flatMap(fac -> Optional.of(fac.getChannelConfig(getChannelType())));

        newConfig.ifPresent(c -> {
            // Only the class is compared, so a new channelType that maps to the same config class
            // keeps user settings. For example, a real config replacing the placeholder clears the
            // fault, and the placeholder replacing a real config sets it.
            if (c.getClass() != getChannelConfig().getClass())
            {
                setChannelConfig(c);
                if (c instanceof BNullChannelConfig)
                {
                    setConfigFault();
                }
                else
                {
                    clearConfigFault();
                }
            }
            else
            {
                log.config("new channel config is same type as old config, preserving settings.");
            }
        });
    }
//endregion Channel Config

//region Status
    @Override
    public final void updateStatus()
    {

        // Starting from the current bits keeps every bit other than DISABLED and FAULT unchanged.
        int newStatus = getStatus().getBits();

        // With no connection service ancestor, the parent counts as ok, so only this channel's own
        // flags decide the result.
        BStatus parentStatus = BStatus.ok;

        final Optional<BCloudConnectionService> cloudConnectionService = getConnectionService();

        if (cloudConnectionService.isPresent())
        {
            parentStatus = cloudConnectionService.get().getStatus();
        }

        // disabled
        if (!getEnabled() || parentStatus.isDisabled())
        {
            newStatus |= BStatus.DISABLED;
        }
        else
        {
            newStatus &= ~BStatus.DISABLED;
        }

        // fault
        if (fatalFault || configFault || parentStatus.isFault())
        {
            newStatus |= BStatus.FAULT;
        }
        else
        {
            newStatus &= ~BStatus.FAULT;
        }

        // oldStatus holds the bits last written here, so setStatus and propagateStatus run only
        // when the result differs.
        if (oldStatus != newStatus)
        {
            setStatus(BStatus.make(newStatus));
            propagateStatus();
            oldStatus = newStatus;
        }
    }

    // Does nothing here; updateStatus calls it only after it writes a new status.
    protected void propagateStatus()
    {

    }
//endregion Status

//region BIRestrictedComponent implementation
    @Override
    public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
    {
        CloudLinkUtils.checkParentForDuplicates(parent, this, BClientChannelsFolder.TYPE, false, cx);
    }
//endregion BIRestrictedComponent implementation

//region Connection Service
    /**
     * walks up the tree until it finds a {@link BCloudConnectionService}
     *
     * @return a CloudConnectionService, if found
     */
    public Optional<BCloudConnectionService> getConnectionService()
    {
        // Walks up through every ancestor and returns the nearest service; the result is empty
        // when the channel has no parent.
        BComplex parent = getParent();

        while (parent != null)
        {
            if (parent instanceof BCloudConnectionService)
            {
                return Optional.of((BCloudConnectionService) parent);
            }
            parent = parent.getParent();
        }
        return Optional.empty();
    }
//endregion Connection Service

//region Channel Config
    protected StringBuilder checkChannelConfigCommon(String prefix)
    {

        // Problems are added in this order: disabled, then fault, then whatever the config's own
        // validation appends. Each message here ends with ';', for example "Channel
        // disabled;Channel in fault;".
        final StringBuilder err = new StringBuilder();

        // disabled
        validateChannelStatus(err, prefix);

        // fault
        validateChannelFaults(err, prefix);

        final BChannelConfig channelConfig = getChannelConfig();

        channelConfig.validateConfiguration(prefix, err);

        return err;
    }

    protected void validateChannelFaults(StringBuilder err, String prefix)
    {
        // doLogFaultInfo logs once per fault episode: three checks in a row while faulted append
        // three times but log once, and the latch resets at the first healthy check.
        if (!getStatus().isFault() && !isFatalFault())
        {
            doLogFaultInfo = true;
        }
        else
        {
            if (doLogFaultInfo)
            {
                log.info(() -> String.format("%s: %s", prefix, CHANNEL_FAULT));
            }
            err.append(CHANNEL_FAULT).append(';');
            doLogFaultInfo = false;
        }
    }

    private void validateChannelStatus(StringBuilder err, String prefix)
    {
        // Works like the fault latch, using the DISABLED status bit.
        if (!getStatus().isDisabled())
        {
            doLogDisabledInfo = true;
        }
        else
        {
            if (doLogDisabledInfo)
            {
                log.info(
                        () -> String.format("%s: %s", prefix, CHANNEL_DISABLED)
                );
            }
            err.append(CHANNEL_DISABLED).append(';');
            doLogDisabledInfo = false;
        }
    }

    public String getPlatformType()
    {
        final Optional<BCloudConnectionService> optCCS = getConnectionService();
        if (optCCS.isPresent())
        {
            return optCCS.get().getPlatformType();
        }
        else
        {
            // An empty platform type is then passed to the factory lookups when the channel has no
            // connection service.
            return "";
        }
    }

    private void setConfigFault()
    {
        // The flag is set before updateStatus so that the FAULT bit it computes includes this
        // fault; the cause text comes from the lexicon.
        configFault = true;
        updateStatus();
        setFaultCause(lex.get("channel.noConfig"));
    }

    private void clearConfigFault()
    {
        configFault = false;
        updateStatus();
        setFaultCause("");
    }
//endregion Channel Config

//region Icon
    @Override
    public BIcon getIcon()
    {
        return BIcon.make(lex.getText("AbstractClientChannel.icon"));
    }
//endregion Icon

//region Private Members

    private static final Logger log = Logger.getLogger("cloudLink.channel.base");
    protected static final Lexicon lex = Lexicon.make("cloudLink");
    private static final String CHANNEL_DISABLED = "Channel disabled";
    private static final String CHANNEL_FAULT = "Channel in fault";

    // Starts at 0, so the first call whose computed bits are non-zero always writes the status.
    private int oldStatus = 0;
    // Adds FAULT in updateStatus alongside configFault.
    protected boolean fatalFault;

    protected boolean configFault;

    // Latches that let validateChannelStatus and validateChannelFaults log only on entering each
    // state.
    protected boolean doLogDisabledInfo = true;
    protected boolean doLogFaultInfo = true;

//endregion Private Members
}
