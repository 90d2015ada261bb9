package com.tridium.cloudLink;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BClientAuthenticatorsFolder;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.channel.BClientChannelsFolder;
import com.tridium.cloudLink.file.BAbstractFileUploadManager;
import com.tridium.cloudLink.file.FileUploader;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BTransportsFolder;
import com.tridium.cloudLink.util.BSMAExpirationMonitor;
import com.tridium.cloudLink.util.ICCSReady;
import com.tridium.cloudLink.util.LicenseLimit;
import com.tridium.tagdictionary.condition.BAlways;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tagdictionary.BSimpleTagInfo;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Lexicon;

/**
 * Owns the authenticators, transports and channels, and fills static maps of handler, config and
 * file upload factories from the registry; these maps are shared by every instance in the VM.
 */
@NiagaraType
/*
 Service to manage the connectivity of CloudLink to the cloud, supporting
 various transports and protocols.
*/
@NiagaraProperties
({
  @NiagaraProperty
  (
    name = "platformType",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty
  (
    name = "SMAExpirationMonitor",
    type = "BSMAExpirationMonitor",
    defaultValue = "new BSMAExpirationMonitor()"
  ),
  @NiagaraProperty
  (
    name = "cloudIdManager",
    type = "BCloudIdManager",
    defaultValue = "new BCloudIdManager()"
  ),
  @NiagaraProperty
  (
    name = "authenticators",
    type = "BClientAuthenticatorsFolder",
    defaultValue = "new BClientAuthenticatorsFolder()",
    flags = 256
  ),
  @NiagaraProperty
  (
    name = "transports",
    type = "BTransportsFolder",
    defaultValue = "new BTransportsFolder()",
    flags = 256
  ),
  @NiagaraProperty
  (
    name = "channels",
    type = "BClientChannelsFolder",
    defaultValue = "new BClientChannelsFolder()",
    flags = 256
  )
})
public final class BCloudConnectionService
  extends BAbstractService
  implements BIRestrictedComponent, LicenseLimit
{
  // region PlatformType

  public static final Property platformType = newProperty(5, BString.DEFAULT, null);

  public String getPlatformType()
  {
    return getString(platformType);
  }

  public void setPlatformType(String platformType)
  {
    setString(BCloudConnectionService.platformType, platformType, null);
  }

  // endregion

  // region SMAExpirationMonitor

  public static final Property SMAExpirationMonitor = newProperty(0, new BSMAExpirationMonitor(), null);

  public BSMAExpirationMonitor getSMAExpirationMonitor()
  {
    return (BSMAExpirationMonitor)get(SMAExpirationMonitor);
  }

  public void setSMAExpirationMonitor(BSMAExpirationMonitor ma)
  {
    set(SMAExpirationMonitor, ma, null);
  }

  // endregion

  // region Cloud ID Manager

  public static final Property cloudIdManager = newProperty(0, new BCloudIdManager(),null);

  public BCloudIdManager getCloudIdManager()
  {
    return (BCloudIdManager)get(cloudIdManager);
  }

  public void setCloudIdManager(BCloudIdManager v)
  {
    set(cloudIdManager, v, null);
  }

  // endregion

  // region Authenticators

  /*
   Stores the client authenticators
  */
  public static final Property authenticators = newProperty(256, new BClientAuthenticatorsFolder(), null);

  public BClientAuthenticatorsFolder getAuthenticators()
  {
    return (BClientAuthenticatorsFolder)get(authenticators);
  }

  public void setAuthenticators(BClientAuthenticatorsFolder v)
  {
    set(authenticators, v, null);
  }

  // endregion

  // region Transports

  /*
   Stores the transports
  */
  public static final Property transports = newProperty(256, new BTransportsFolder(), null);

  public BTransportsFolder getTransports()
  {
    return (BTransportsFolder)get(transports);
  }

  public void setTransports(BTransportsFolder v)
  {
    set(transports, v, null);
  }

  // endregion

  // region Channels

  /*
   Stores the client channels
  */
  public static final Property channels = newProperty(256, new BClientChannelsFolder(), null);

  public BClientChannelsFolder getChannels()
  {
    return (BClientChannelsFolder)get(channels);
  }

  public void setChannels(BClientChannelsFolder v)
  {
    set(channels, v, null);
  }

  // endregion

  // region Type

  /**
   * @return the slot's type.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * The type for this service.
   */
  public static final Type TYPE = Sys.loadType(BCloudConnectionService.class);

  // endregion

  @Override
  public Type[] getServiceTypes()
  {
    return new Type[]{ TYPE };
  }

  // region License

  /*
   tracking the cloudLink license feature

   Function needed to override the methods from the LicenseLimit interface
  */
  public Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "cloudLink");
  }

  // endregion

  // region Start

  @Override
  public void serviceStarted() throws Exception
  {
    super.serviceStarted();

    // stop as soon as we can if the fatal fault is set.  At some
    // point the license may have expired and we cannot be allowed to proceed.
    if (isFatalFault())
    {
      return;
    }

    // persistFetchedTags is turned on for the NiagaraNetwork service at every start, before the
    // tag dictionary is checked.
    try
    {
      Type networkType = Sys.getType("niagaraDriver:NiagaraNetwork");
      BComponent niagaraNetwork = Sys.getService(networkType);
      niagaraNetwork.set("persistFetchedTags", BBoolean.TRUE);
    }
    catch (Exception e)
    {
      log.log(Level.FINE, "NiagaraNetwork not available, persistFetchedTags not set", e);
    }

    // The Attempt to add the Tag Dictionary is not fatal
    initializeTagDictionary();

    // Runs after the tag dictionary step. It changes the platform type only from "Forge" to "NCS",
    // and only when a FederatedIdentity authenticator exists.
    checkMigration();
  }

  /*
   Migrations executed when the service is started.
  */
  private void checkMigration()
  {
    // Forge to NCS migration
    if ("Forge".equals(getPlatformType()) &&
      getAuthenticators().getAuthenticator("FederatedIdentity") != null)
    {
      log.finest("Updating CloudConnectionService platform type from Forge to NCS due to presence of FedIdAuth");
      setPlatformType("NCS");
    }
  }

  /**
   * Ensures the Niagara Cloud tag dictionary is installed and contains the required tag definitions, and adds the
   * EBI tag rules when the ebiConnector module is loaded.
   */
  public static void initializeTagDictionary()
  {
    // Static, so it needs no started service. Each repair step adds only what is missing, so
    // repeated calls add nothing new.
    log.fine("Checking for Niagara Cloud Tag Dictionary...");

    BSmartTagDictionary ncTagDict;

    try
    {
      ncTagDict =
        CloudLinkTagUtil.getOrAddTagDictionary
          (
            "nc",
            "module://cloudLink/module.palette|slot:/Tag$20Dictionary/Niagara$20Cloud"
          );

      // Repair step: add the tag definition if it is missing
      if (ncTagDict.getTagDefinitions().get("dataType") == null)
      {
        var tagInfo = new BSimpleTagInfo();
        tagInfo.setValidity(new BAlways());
        tagInfo.setDefaultValue(BString.DEFAULT);
        ncTagDict.getTagDefinitions().add("dataType", tagInfo);
      }

      // Repair step: add the tag definition if it is missing
      if (ncTagDict.getTagDefinitions().get("telemetryId") == null)
      {
        var tagInfo = new BSimpleTagInfo();
        tagInfo.setValidity(new BAlways());
        tagInfo.setDefaultValue(BString.DEFAULT);
        ncTagDict.getTagDefinitions().add("telemetryId", tagInfo);
      }
    }
    catch (Exception e)
    {
      // Any failure ends the method here, so the EBI tag rules are skipped as well. The stack
      // trace is logged only when FINE is enabled.
      log.log(Level.SEVERE, TAG_DICTIONARY_INSTALL_FAILED, log.isLoggable(Level.FINE) ? e : null);
      return;
    }

    // The EBI tag rules are only added when the ebiConnector module is present.
    if (CloudLinkUtils.isModuleLoaded("ebiConnector"))
    {
      addEbiTagRulesToTagDictionary(ncTagDict);
    }
  }

  @Override
  public void descendantsStarted() throws Exception
  {
    super.descendantsStarted();
    // Config factories are registered before isReady is set and callbacks run, so a callback can
    // already look up channel config factories. Handler factories are not registered here; they
    // load on the first lookup.
    registerConfigFactories();
    isReady = true;
    // startupCallbacks is never cleared and isReady is never reset, so every callback registered
    // so far runs again each time descendants start.
    for(ICCSReady callback : startupCallbacks)
    {
      callback.onCCSReady();
    }
  }

  // endregion

  // region Stop

  @Override
  public void descendantsStopped() throws Exception
  {
    super.descendantsStopped();
    // The maps are static, so clearing them affects every instance in the VM; the next lookup
    // rebuilds them from the registry. The file upload manager map is never cleared.
    unregisterHandlerFactories();
    unregisterConfigFactories();
  }

  // endregion

  @Override
  public void started()
  {
    // Snapshot of the value at start. An empty string means platformType is still unset and may be
    // chosen once.
    platformTypeBackup  = getPlatformType();
  }

  /**
   * Overridden so the platformType property will only let the user
   * change the value from "" -> set
   *
   * @param property property which value has changed
   * @param context  context of the changed value
   */
  @Override
  public void changed(Property property, Context context)
  {
    // Changes made while not running are ignored, so platformTypeBackup does not follow them.
    if (!isRunning())
    {
      return;
    }

    super.changed(property, context);

    if (property.equals(platformType))
    {
      String newPlatformType = getPlatformType();

      //only allow changing the property from "" -> set
      if (platformTypeBackup.isEmpty())
      {
        platformTypeBackup = newPlatformType;

        // update the channel configs for the new platform type
        for (BAbstractClientChannel chan : getChannels().getChannels())
        {
          ((BAbstractClientChannel) chan).updateChannelConfig();
        }

        // set up inbound messaging on the connected transports
        for (BAbstractTransport transport : getTransports().getTransports())
        {
          // Only connected transports get inbound messaging set up; other transports are skipped.
          if (transport instanceof BAbstractConnectedTransport)
          {
            ((BAbstractConnectedTransport) transport).setupInboundMessaging();
          }
        }
      }
      else if (!platformTypeBackup.equals(newPlatformType)) //changing to a different value
      {
        log.info(String.format("`CloudConnectionService` slot `platformType` may not be changed after being set. Reverting `platformType` back to \"%s\" from \"%s\".", platformTypeBackup, newPlatformType));
        // Restoring the value calls changed() again. That pass finds the value equal to the backup
        // and does nothing, so there is no loop.
        setPlatformType(platformTypeBackup);
      }
    }
  }

  @Override
  public void updateStatus()
  {
    super.updateStatus();
    // delegate the updateStatus call to all contained components
    getCloudIdManager().updateStatus();
    for (var auth : getAuthenticators().getAuthenticators())
    {
      auth.updateStatus();
    }
    for (var transport: getTransports().getTransports())
    {
      transport.updateStatus();
    }
    for (var channel: getChannels().getChannels())
    {
      channel.updateStatus();
    }
  }

  // region Display

  @Override
  public String getDisplayName(Slot slot, Context cx)
  {
    if (slot.equals(SMAExpirationMonitor))
    {
      return lex.getText("smaExpirationMonitorDisplayName");
    }
    return super.getDisplayName(slot, cx);
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("CloudConnectionService.icon"));
  }

  // endregion

  // region Public Methods

  /**
   * Gets the authenticator with the specified id.
   *
   * @param authenticatorId Id used to select from a catalog.
   * @return Authenticator for the specified id.
   */
  public BAbstractClientAuthenticator getAuthenticator(String authenticatorId)
  {
    return getAuthenticators().getAuthenticator(authenticatorId);
  }

  /**
   * Get a transport from the list from name
   *
   * @param transportType Type used to select from a list.
   * @return Transport for the specified type.
   */
  public BAbstractTransport getTransport(String transportType)
  {
    return getTransports().getTransport(transportType);
  }

  /**
   * Get a channel from the list from name
   *
   * @param channelType Type used to select from a list.
   * @return Channel for the specified type.
   */
  public BAbstractClientChannel getChannel(String channelType)
  {
    return getChannels().getChannel(channelType);
  }

  /**
   * Retrieves the BAbstractCloudLinkHandlerFactory instance given the handler factory identifier
   *
   * @param platformType   - String representing the platform type
   * @param transportType - String representing the transport type (`MQTT`, etc.)
   * @return a wrapped optional around either the generated BAbstractCloudLinkHandlerFactory instance resulting from
   * the 'transport' value passed in, or an empty optional
   */
  public Optional<BAbstractCloudLinkHandlerFactory> getMessageHandlerFactory(String platformType, String transportType)
  {
    try
    {
      // Built lazily. If the registry yields no factories, the map stays empty and the scan
      // repeats on every call.
      if (msgFactoryMap.isEmpty())
      {
        registerHandlerFactories();
      }

      // Concatenation of the values produced from the `platformType` and the `transportType` strings,
      // delimited by a semicolon(ex. `NCS;Mqtt`)
      String factoryConfig = BAbstractCloudLinkHandlerFactory.getKey(platformType, transportType);

      // A missing factory gives an empty Optional, as does any exception thrown above.
      BAbstractCloudLinkHandlerFactory factory = msgFactoryMap.get(factoryConfig);

      log.finer("Returning message handler factory " + factory + " for configuration " + factoryConfig);
      return Optional.ofNullable(factory);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, String.format("Cannot create message handler factory for platform %s, transport %s",
        platformType, transportType), log.isLoggable(Level.FINE) ? ex : null);
      return Optional.empty();
    }
  }

  /**
   * Retrieves the BAbstractCloudLinkHandlerFactory instance given the handler factory identifier, using the platform
   * returned by the `getPlatformType()` method.
   *
   * @param transportType - String representing the transport type (`MQTT`, etc.)
   * @return a wrapped optional around either the generated BAbstractCloudLinkHandlerFactory instance resulting from
   * the 'transport' value passed in, or an empty optional
   */
  public Optional<BAbstractCloudLinkHandlerFactory> getMessageHandlerFactory(String transportType)
  {
    return getMessageHandlerFactory(getPlatformType(), transportType);
  }

  public Optional<BAbstractChannelConfigFactory> getChannelConfigFactory(String platformType)
  {
    try
    {
      if (configFactoryMap.isEmpty())
      {
        registerConfigFactories();
      }

      // An unknown platform gets the null factory, so the Optional is empty only when an exception
      // is thrown.
      BAbstractChannelConfigFactory factory = configFactoryMap.getOrDefault(
        platformType, BNullChannelConfigFactory.INSTANCE);

      log.finer("Returning channel config factory " + factory +
        " for configuration " + platformType);

      return Optional.of(factory);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, String.format("Cannot generate channel config factory for platform %s",
          platformType), log.isLoggable(Level.FINE) ? ex : null);
      return Optional.empty();
    }
  }

  public Optional<FileUploader> getFileUploader(BAbstractClientChannel channel)
  {
    // Built on first use. A manager whose platform type repeats replaces the earlier one.
    if (fileUploadManagerMap.isEmpty())
    {
      registerFileUploadManagers();
    }

    String platformType = getPlatformType();
    BAbstractFileUploadManager manager = fileUploadManagerMap.get(platformType);

    if (manager == null)
    {
      return Optional.empty();
    }

    return manager.getFileUploader(channel);
  }

  /**
   * Registers a callback to execute when the `CloudConnectionService` is started and ready.  If the service is
   * already ready, invokes method.
   * @param callback - callback to invoke when the `CloudConnectionService` is started
   */
  public void registerForConnectionServiceReady(ICCSReady callback)
  {
    // Added before the ready check, so a callback registered after startup runs now on the
    // caller's thread and again on each later restart.
    startupCallbacks.add(callback);

    // implies the CCS is started
    if(isReady)
    {
      callback.onCCSReady();
    }
  }

  /**
   * Restricts this service to a service container parent and a super user context.
   * @param parent The component this service is being added to.
   * @param cx The context of the add.
   */
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    BIRestrictedComponent.checkParentIsServiceContainer(parent, this);
    BIRestrictedComponent.checkContextForSuperUser(this, cx);
  }

  // endregion

  // region Private methods

  /**
   * Populates the map used to store the handler factories with an instance of each concrete
   * `BAbstractCloudLinkHandlerFactory` type in the registry, keyed by the factory's key. Factories whose key is
   * already present are skipped.
   */
  private static void registerHandlerFactories()
  {
    try
    {
      TypeInfo[] factoryInfos =
        Sys.getRegistry().getConcreteTypes(BAbstractCloudLinkHandlerFactory.TYPE.getTypeInfo());
      for (TypeInfo factoryInfo : factoryInfos)
      {
        // Creating the instance runs its constructor and therefore its registerHandlers().
        var factory = (BAbstractCloudLinkHandlerFactory)factoryInfo.getInstance().
          as(BAbstractCloudLinkHandlerFactory.class);
        String key = factory.getKey();
        // The first factory for a key wins; later ones with the same key are logged and dropped.
        // Config factories, by contrast, are overwritten.
        if (!msgFactoryMap.containsKey(key))
        {
          msgFactoryMap.put(key, factory);
          log.finest("Added handler factory " + factory + " to CloudConnectionService handler factory map with key " +
            key);
        }
        else
        {
          log.warning(() -> String.format("Attempting to add factory with a key that has already been added, skipping. Existing %s, new %s",
            msgFactoryMap.get(key).getClass().getName(), factory.getClass().getName()));
        }
      }
    }
    catch (Exception ex)
    {
      // One failing type ends the scan. Factories added so far stay in the map, and because the
      // map is no longer empty, lookups do not rescan until descendants stop.
      log.log(Level.WARNING, "Cannot build cloudLink message handler factory map", log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  /**
   * The `msgFactoryMap` is emptied when the service's descendants are stopped.
   */
  private static void unregisterHandlerFactories()
  {
    msgFactoryMap.clear();
  }

  private static void registerConfigFactories()
  {
    try
    {
      TypeInfo[] factoryInfos =
        Sys.getRegistry().getConcreteTypes(BAbstractChannelConfigFactory.TYPE.getTypeInfo());
      for (TypeInfo factoryInfo : factoryInfos)
      {
        var factory = (BAbstractChannelConfigFactory)factoryInfo.getInstance().
          as(BAbstractChannelConfigFactory.class);
        String key = factory.getKey();
        // Plain put: when two factories share a key, the later one replaces the earlier.
        configFactoryMap.put(key, factory);
        log.finest("Added config factory " + factory + " to CloudConnectionService channel config factory map with key " +
          key);
      }
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "Cannot build cloudLink channel config factory map", log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  private static void unregisterConfigFactories()
  {
    configFactoryMap.clear();
  }

  private static void registerFileUploadManagers()
  {
    try
    {
      TypeInfo[] managerInfos =
        Sys.getRegistry().getConcreteTypes(BAbstractFileUploadManager.TYPE.getTypeInfo());
      for (TypeInfo managerInfo : managerInfos)
      {
        BAbstractFileUploadManager manager =
          (BAbstractFileUploadManager)managerInfo.getInstance().
            as(BAbstractFileUploadManager.class);
        String platformType = manager.getPlatformType();
        fileUploadManagerMap.put(platformType, manager);
        log.finest("Added file upload manager " + manager + " to CloudConnectionService file upload manager map with key " +
          platformType);
      }
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "Cannot build cloudLink file upload manager map",
        log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  /**
   * Adds the TagRules used by the EbiConnector module for proxy points and history imports into the Niagara Cloud
   * tag dictionary, if they are not already present.
   * @param tagDictionary - the smart tag dictionary being added
   */
  private static void addEbiTagRulesToTagDictionary (BSmartTagDictionary tagDictionary)
  {
    // Slot names are escaped, with $20 standing for a space. Checking the name first keeps
    // repeated calls from adding the rule twice.
    if(tagDictionary.getTagRules().get("EBI$20Proxy$20Point$20Tags") == null)
    {
      BTagRule proxyTagRule = CloudLinkTagUtil.makeProxyPointTagRule("ebiConnector:EbiConnectorProxyExt");
      tagDictionary.getTagRules().add("EBI$20Proxy$20Point$20Tags", proxyTagRule);
      proxyTagRule.getTagList().add("driverPointId",
        CloudLinkTagUtil.createTag(".", Arrays.asList("tagName", "parameterName")));
    }
    if(tagDictionary.getTagRules().get("EBI$20History$20Import$20Tags") == null)
    {
      BTagRule historyImportTagRule = CloudLinkTagUtil.makeTagRule("ebiConnector:EbiConnectorStandardHistoryImport");
      tagDictionary.getTagRules().add("EBI$20History$20Import$20Tags", historyImportTagRule);
      historyImportTagRule.getTagList().add("driverPointId",
        CloudLinkTagUtil.createTag(".", Arrays.asList("tagName", "parameterName")));
    }
  }

  // endregion

  // region Spy

  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);
    out.startProps("BCloudConnectionService");

    out.trTitle("Message Handler Factories", 2);
    // Shows the static maps as they are now. An empty section means nothing is registered yet or
    // the maps were cleared.
    for (Map.Entry<String, BAbstractCloudLinkHandlerFactory> entry : msgFactoryMap.entrySet())
    {
      out.prop(entry.getKey(), entry.getValue());
    }
    out.trTitle("Channel Config Factories", 2);
    for (Map.Entry<String, BAbstractChannelConfigFactory> entry : configFactoryMap.entrySet())
    {
      out.prop(entry.getKey(), entry.getValue());
    }

    out.prop("fatalFault", isFatalFault());

    out.endProps();
  }

  // endregion

  // region Fields

  private final List<ICCSReady> startupCallbacks = new ArrayList<>();

  // Set once descendants start and never reset, even after descendantsStopped().
  private boolean isReady;

  // Starts empty, so platformType counts as unset until started() copies the real value.
  private String platformTypeBackup = "";

  private static final Logger log = Logger.getLogger("cloudLink.connectionService");
  private static final Lexicon lex = Lexicon.make("cloudLink");

  /**
   * Map to store the Message Handler Factories used to build the individual message handlers used to `encode` and
   * `decode` the messages.
   */
  private static final Map<String, BAbstractCloudLinkHandlerFactory> msgFactoryMap = new HashMap<>();
  /**
   * Map to store the Channel Config Factories used to build the individual channel configs used for specific
   * configuration of the channels.
   */
  private static final Map<String, BAbstractChannelConfigFactory> configFactoryMap = new HashMap<>();

  /**
   * Map to store the FileUploadManagers used to build FileUploaders for support of file uploads for different
   * platforms.
   */
  private static final Map<String, BAbstractFileUploadManager> fileUploadManagerMap = new HashMap<>();


  private static final String TAG_DICTIONARY_INSTALL_FAILED =
    "Unable to install Niagara Cloud Dictionary. Manual installation is required.";

  // endregion
}
