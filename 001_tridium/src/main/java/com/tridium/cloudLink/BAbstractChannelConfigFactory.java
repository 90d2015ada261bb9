package com.tridium.cloudLink;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BNullChannelConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
/**
 * The purpose of this `BAbstractChannelConfigFactory` class is to serve as a base for Channel Config Factories.
 * The `CloudConnectionService` keeps a map of these factories in order to generate channel configs.
 * <p>
 * To support a new platform,  for example `AlarmCloud`,  a `BAlarmCloudChannelConfigFactory` would be
 * added, keyed off the platform name ('AlarmCloud') and register a map of ChannelName: BChannelConfig.
 */
public abstract class BAbstractChannelConfigFactory
  extends BComponent
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAbstractChannelConfigFactory.class);

  protected BAbstractChannelConfigFactory()
  {
    // Runs before the subclass's own field initializers, so registerConfigs() overrides must not
    // read subclass instance fields. configTypes already exists because it belongs to this class.
    registerConfigs();
  }

  public abstract String getPlatformType();

  public String getKey() {
    return getPlatformType();
  }

  /**
   * Creates an instance of the class linked to 'channelName'
   *
   * @param channelName - String value used as a lookup in the `configTypes` map.
   * @return - instance of Class`<? extends` BChannelConfig`>` type linked to 'channelName'
   */
  public BChannelConfig getChannelConfig(String channelName)
  {
    // A name that was never registered, including null, yields a fresh BNullChannelConfig instead
    // of an exception.
    Class<? extends BChannelConfig> configType = configTypes.get(channelName);

    if (configType == null)
    {
      log.config(String.format("ChannelConfig for %s not registered for platform %s returning nullConfig",channelName,getPlatformType()));
      return new BNullChannelConfig();
    }

    try
    {
      // The registered class needs an accessible no-argument constructor. Each call returns a new
      // instance.
      return (BChannelConfig)configType.getDeclaredConstructor().newInstance();
    }
    catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex)
    {
      // Reflection failures are rethrown unchecked, so a registered class that cannot be built
      // fails the caller, unlike an unregistered name.
      throw new UnsupportedOperationException("Unable to create ChannelConfig for " + channelName, ex);
    }
  }

  /**
   * Designated method used to populate the `configTypes` map
   */
  protected abstract void registerConfigs();

  /**
   * Contains the mapping from channelName(key) to ChannelConfig class(value)
   */
  protected Map<String, Class<? extends BChannelConfig>> configTypes = new HashMap<>();

  private static final Logger log = Logger.getLogger("cloudLink.ChannelConfigFactory");
}
