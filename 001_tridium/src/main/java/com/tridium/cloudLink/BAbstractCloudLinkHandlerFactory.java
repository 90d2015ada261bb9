package com.tridium.cloudLink;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.transport.IGetMessageKey;
import com.tridium.cloudLink.transport.IMessage;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
/**
 * The purpose of this `BAbstractCloudLinkHandlerFactory` class is to serve as a base for CloudLink Handler
 * Factories.  The `CloudConnectionService` keeps a map of these factories in order to generate handlers for specific
 * formats and transports.
 * <p>
 * To support a new platform (e.g. `AlarmCloud`) and transport (e.g. 'WebSocket'), a
 * `BAlarmCloudMqttHandlerFactory` would be added, keyed off the platform name (`AlarmCloud`) and transport type
 * (`WebSocket`, `MQTT`, etc.). It would then register the appropriate classes to create message handlers.
 */
public abstract class BAbstractCloudLinkHandlerFactory
  extends BComponent
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAbstractCloudLinkHandlerFactory.class);

  protected BAbstractCloudLinkHandlerFactory()
  {
    // As with channel config factories, this runs before subclass field initializers, so
    // registerHandlers() must not depend on subclass instance fields.
    registerHandlers();
  }

  public abstract String getPlatformType();

  public abstract String getTransportType();

  /**
   * Concatenation of the value from the `getPlatformType()` method and the `getTransportType()` strings, delimited by
   * a semicolon(ex. `NCS;Mqtt`)
   * @return - String key value used in the map where the handlers are stored.
   */
  public String getKey() {
   // Must produce the same string as the static getKey below, which the service uses for lookups.
   // For example, platform "NCS" and transport "Mqtt" give "NCS;Mqtt". Keys stay distinct only
   // while neither part contains ';'.
   return getPlatformType() + HANDLER_FACTORY_KEY_DELIM + getTransportType();
  }

  static String getKey(String platformType, String transportType) {
    return platformType + HANDLER_FACTORY_KEY_DELIM + transportType;
  }

  /**
   * Generates an instance of the class linked to 'messageHandlerType'
   * <p>
   * The class is looked up in the `messageHandlerTypes` map populated by the `registerHandlers()` method and is
   * instantiated through its constructor taking a `BChannelConfig`.
   *
   * @param messageHandlerType - type of handler to return
   * @param config - channel config passed to the handler's constructor
   * @return - generated handler that may be cast to the type specified by 'messageHandlerType'
   */
  public <T extends ICloudLinkMessageHandler> T getMessageHandler(Class<T> messageHandlerType, BChannelConfig config)
  {
    // Keyed by the requested handler interface. Unlike channel configs, a missing entry throws
    // instead of falling back.
    Class<? extends ICloudLinkMessageHandler> make = messageHandlerTypes.get(messageHandlerType);
    if (make == null) {
      throw new UnsupportedOperationException(String.format("Encoder of type %s not registered for platform %s and transport %s",
        messageHandlerType.getName(), getPlatformType(), getTransportType()));
    }

    try {
      // The implementation needs a constructor declared with exactly one BChannelConfig parameter.
      // The unchecked cast holds only if registration pairs each interface with a class
      // implementing it. A new handler is built on every call.
      T rv = (T)make.getDeclaredConstructor(BChannelConfig.class).newInstance(config);
      return rv;
    } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
      throw new UnsupportedOperationException("Unable to create encoder of type " + messageHandlerType.getName(), ex);
    }
  }

  /**
   * Returns the `IGetMessageKey` used to extract the key of a message
   */
  public abstract IGetMessageKey<? extends IMessage> getMessageKeyHandler();

  /**
   * Returns the `IGetMessageKey` used to extract the correlation id of a message
   */
  public abstract IGetMessageKey<? extends IMessage> getMessageCorrelationIdHandler();

  /**
   * Returns the `Consumer<IMessage>` used to log messages
   */
  public abstract Consumer<IMessage> getMessageLogger();

  /**
   * Designated method used to populate the `messageHandlerTypes` map
   */
  protected abstract void registerHandlers();

  /**
   * Contains the mapping from handler interface class(key) to implementing class(value)
   */
  protected Map<Class<? extends ICloudLinkMessageHandler>, Class<? extends ICloudLinkMessageHandler>> messageHandlerTypes = new HashMap<>();

  /**
   * Delimiter used to create the string to represent the key that will be used to store the message handler factories
   */
  protected static final char HANDLER_FACTORY_KEY_DELIM = ';';
}
