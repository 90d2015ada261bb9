/*
 * Applies a CloudLinkConfiguration to the nearest enclosing BCloudConnectionService, working
 * through authenticators, transports, channels and then the service's own components, and saves
 * the station at the end. processConfiguration and processSlots recurse through the nested
 * configuration: a missing slot is built from its module and type names and added, while an
 * existing slot must match the configured type and is then overwritten (simple values) or
 * descended into (complex values). makeValue turns each raw configured value into a BSimple.
 * Transports are processed before the Messaging channel is told to configure them, so it sees the
 * new transports.
 */
package com.tridium.cloudLink.provisioning;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BClientAuthenticatorsFolder;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BClientChannelsFolder;
import com.tridium.cloudLink.channel.BMessageChannelConfig;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BTransportsFolder;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

/**
 * Provisioning allows the CloudConnectionService to be configured from a CloudLinkConfiguration.
 */
@NiagaraType
@NiagaraProperty
(
  name = "configurationIdentifier",
  type = "BString",
  defaultValue = "BString.DEFAULT"
)
public class BCloudLinkProvisioning 
  extends BComponent
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "configurationIdentifier"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code configurationIdentifier} property.
   * @see #getConfigurationIdentifier
   * @see #setConfigurationIdentifier
   */
  public static final Property configurationIdentifier = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Get the {@code configurationIdentifier} property.
   * @see #configurationIdentifier
   */
  public String getConfigurationIdentifier() { return getString(configurationIdentifier); }
  
  /**
   * Set the {@code configurationIdentifier} property.
   * @see #configurationIdentifier
   */
  public void setConfigurationIdentifier(String v) { setString(configurationIdentifier, v, null); }

  //endregion Property "configurationIdentifier"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudLinkProvisioning.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void configureCCS(CloudLinkConfiguration configuration)
  {
    // A null configuration, or no cloud connection service among the ancestors, ends the call
    // after an info log and changes nothing.
    if (configuration == null)
    {
      log.info("configureCCS invoked with null configuration");
      return;
    }

    BCloudConnectionService ccs = getCloudConnectionService();
    if (ccs == null)
    {
      log.info("configureCCS unable to locate cloud connection service");
      return;
    }

    // Each folder is only offered entries of its own base type, so for example a transport entry
    // under authenticators is logged and skipped rather than added.
    BClientAuthenticatorsFolder authenticators = ccs.getAuthenticators();
    for (ComponentConfiguration config : configuration.getAuthenticators())
    {
      processConfiguration(authenticators, config, BAbstractClientAuthenticator.class);
    }

    BTransportsFolder transports = ccs.getTransports();
    for (ComponentConfiguration config : configuration.getTransports())
    {
      processConfiguration(transports, config, BAbstractTransport.class);
    }

    BClientChannelsFolder channels = ccs.getChannels();
    for (ComponentConfiguration config : configuration.getChannels())
    {
      processConfiguration(channels, config, BAbstractClientChannel.class);
    }

    // Runs only when the configuration lists at least one transport, after all transports and
    // channels have been applied.
    if (!configuration.getTransports().isEmpty())
    {
      BAbstractClientChannel channel = channels.getChannel("Messaging");
      if (channel != null)
      {
        BMessageChannelConfig channelConfig =
          (BMessageChannelConfig) channel.getChannelConfig();

        channelConfig.configureTransports();
      }
    }

    // Top-level components accept any BValue, so they can be simple properties or complex children
    // of the service.
    for (ComponentConfiguration config : configuration.getComponents())
    {
      processConfiguration(ccs, config, BValue.class);
    }

    // The station is saved only when Sys.getStation() returns one; the in-memory changes stay in
    // either case.
    BStation station = Sys.getStation();
    if (station != null)
    {
      station.save();
    }
  }

  // Either creates the named slot on parent or updates the existing one, recursing into complex
  // values through processSlots; each failure is logged and skips only this entry and its nested
  // entries.
  private void processConfiguration(BComplex parent, ComponentConfiguration config, Class<? extends BValue> typeRestriction)
  {
    Property property = parent.getProperty(config.getName());
    if (property == null)
    {
      // Dynamic slots cannot be added to a struct, so a name absent from a struct is skipped.
      if (parent.isStruct())
      {
        log.info(() -> String.format("Skipping addition of dynamic slot %s; cannot add to a BStruct of type %s", config.getName(), parent.getType().getTypeName()));
        return;
      }
      BTypeSpec spec = BTypeSpec.make(config.getModule(), config.getType());

      BValue propertyValue;
      try
      {
        // Any type from the "program" module is refused before it is instantiated.
        if (!isLegalType(spec.getTypeInfo()))
        {
          log.warning(() -> String.format("Attempted to install object with forbidden type %s, skipping", spec));
          return;
        }

        // typeRestriction is checked only for complex types; simple values are decoded from
        // config.getValue() without that check.
        if (spec.getTypeInfo().is(BSimple.TYPE))
        {
          propertyValue = makeValue(spec, config.getValue());
        }
        else
        {
          BObject obj = spec.getInstance();
          if (!typeRestriction.isInstance(obj))
          {
            log.info(() -> String.format("unable to create %s as a %s", spec, typeRestriction.getName()));
            return;
          }

          BComplex complexValue = (BComplex)obj;
          // Nested entries are applied to the new object before it is added to parent.
          processSlots(config, complexValue);
          propertyValue = complexValue;
        }
      }
      catch (TypeNotFoundException ex)
      {
        // The stack trace is attached only when FINE logging is enabled, which keeps unknown types
        // to a one-line warning otherwise.
        log.log(Level.WARNING, "Provisioning information contains unknown type " + spec, log.isLoggable(Level.FINE) ? ex : null);
        return;
      }

      // If the facets string cannot be decoded the slot is still added with null facets; flags
      // stay 0 unless the configuration supplies a flags string.
      BFacets facets = null;
      int flags = 0;
      try
      {
        facets = BFacets.make(config.getFacets());
      }
      catch (IOException ex)
      {
        log.log(Level.INFO, "error deserializing facets [" + config.getFacets() + ']',
            log.isLoggable(Level.FINE) ? ex : null);
      }
      if (config.getFlags() != null)
      {
        flags = Flags.decodeFromString(config.getFlags());
      }
      try
      {
        ((BIPropertyContainer)parent).add(config.getName(), propertyValue, flags, facets,
            null);
      }
      catch (Exception ex)
      {
        log.log(Level.INFO, "unable to add property [" + config.getName() + "] to parent [" + parent.getName() + ']',
            log.isLoggable(Level.FINE) ? ex : null);
      }
    }
    else
    {
      // An existing slot is changed only if both the module name and the type name match the
      // configuration; for example, a configured Double for an existing Integer slot is logged and
      // left alone.
      if (!property.getType().getTypeName().equals(config.getType()) ||
          !property.getType().getModule().getModuleName().equals(config.getModule()))
      {
        log.info(() -> String.format("Configuration type %s:%s does not match type %s of existing property value of %s",
            config.getModule(), config.getType(), property.getType().getTypeSpec().toString(null), config.getName()));
        return;
      }

      // Simple slots are replaced with a decoded value, while complex slots keep their current
      // instance and only their nested properties are updated.
      if (property.getType().is(BSimple.TYPE))
      {
        parent.set(property, makeValue(property.getType().getTypeSpec(), config.getValue()));
      }
      else
      {
        BComplex value = parent.get(property).asComplex();
        processSlots(config, value);
      }
    }
  }

  private void processSlots(ComponentConfiguration config, BComplex complexValue)
  {
    for (ComponentConfiguration componentConfiguration : config.getProperties())
    {
      processConfiguration(complexValue, componentConfiguration, BValue.class);
    }
  }


  // Walks up the parent chain from this component and returns the first BCloudConnectionService,
  // or null when none is found.
  protected BCloudConnectionService getCloudConnectionService()
  {
    BComplex parent = getParent();
    while (parent != null && !(parent instanceof BCloudConnectionService))
    {
      parent = parent.getParent();
    }

    return (BCloudConnectionService)parent;
  }

  
  // Strings are decoded by the spec type's own decodeFromString, while boxed Java values map
  // straight to the matching Baja type regardless of spec: an Integer 5 yields BInteger 5 even if
  // spec names a double type. Any other object is decoded from its toString() form.
  protected BSimple makeValue(BTypeSpec spec, Object obj)
  {
    try
    {
      if(obj instanceof String)
      {
        return (BSimple)spec.getInstance().asSimple().decodeFromString((String)obj);
      }
      if(obj instanceof Boolean)
      {
        return BBoolean.make((Boolean)obj);
      }
      if(obj instanceof Double)
      {
        return BDouble.make((Double)obj);
      }
      if(obj instanceof Integer)
      {
        return BInteger.make((Integer)obj);
      }
      if(obj instanceof Long)
      {
        return BLong.make((Long)obj);
      }
      if(obj instanceof Float)
      {
        return BFloat.make((Float)obj);
      }
      return (BSimple)spec.getInstance().asSimple().decodeFromString(obj.toString());
    }
    catch (IOException ex)
    {
      log.log(Level.INFO, "error deserializing value [" + obj + ']',
          log.isLoggable(Level.FINE) ? ex : null);
      // A value that fails to decode falls back to the spec type's default instance, so the slot
      // is still set.
      return spec.getInstance().asSimple();
    }
  }

  // Returns false only for types whose module name is "program"; every other module is accepted.
  private static boolean isLegalType(TypeInfo typeInfo)
  {
    if ("program".equals(typeInfo.getModuleName()))
    {
      return false;
    }

    return true;
  }

  public static final BCloudLinkProvisioning DEFAULT = new BCloudLinkProvisioning();

  protected static final Logger log = Logger.getLogger("cloudLink.provisioning");
}
