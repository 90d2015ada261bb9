/*
 * Channel configuration that keeps a separate BTransportConfig per operation, keyed by the name of
 * the property that holds it. operationMap is built from the component's own properties when the
 * component starts. It is rebuilt whenever a property whose type is a transport config changes
 * while running. Each operation-keyed method looks the operation name up in that map. An unmapped
 * operation is logged at config level and falls back: BNullTransport, BNullClientAuthenticator, a
 * size of -1, a queue reported as both full and empty, and enqueue calls that do not queue the
 * message.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.auth.BNullClientAuthenticator;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.BNullTransport;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.MessageWrapper;
import com.tridium.util.CompUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Channel configuration that uses a separate transport configuration per operation
 */
@NiagaraType()
public abstract class BMultiTransportChannelConfig
  extends BChannelConfig
{

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMultiTransportChannelConfig.class);

  /**
   * Start and property-change events are handled locally first. Every id, handled or not, is still
   * passed on to the superclass so its own handling keeps running.
   */
  @Override
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      case 2: // changed
        fwChanged((Property) a);
        break;
      case 11: // started
        fwStarted();
        break;
      default:
        break;
    }

    return super.fw(id, a, b, c, d);
  }

  /**
   * The map is empty until start. Lookups made before then take the unmapped fallbacks.
   */
  protected void fwStarted()
  {
    registerOps();
  }

  /**
   * Changes made before running are skipped, since fwStarted rebuilds the whole map anyway. Only a
   * change to a slot typed as BTransportConfig triggers a rebuild; other property edits leave the
   * map as it is.
   */
  protected void fwChanged(Property prop)
  {
    if (!isRunning())
    {
      return;
    }
    if (BTransportConfig.class.isAssignableFrom(prop.getType().getTypeClass()))
    {
      registerOps();
    }
  }

  @Override
  public BAbstractTransport getTransport(String operation)
  {
    // The operation id must equal the name of a transport-config property for this lookup to hit.
    BTransportConfig transportConfig = operationMap.get(operation);

    if (transportConfig == null)
    {
      log.config(() -> "No transport configuration found for " + operation);
      // Each unmapped call creates a fresh BNullTransport rather than returning a shared one.
      return new BNullTransport();
    }
    else
    {
      return transportConfig.getTransport();
    }
  }

  @Override
  public BAbstractClientAuthenticator getAuthenticator(String operation)
  {
    BTransportConfig transportConfig = operationMap.get(operation);

    if (transportConfig == null)
    {
      log.config(() -> "No transport configuration found for " + operation);
      return new BNullClientAuthenticator();
    }
    else
    {
      return transportConfig.getAuthenticator();
    }
  }

  @Override
  public int getMaxMessageSize(String operation)
  {
    BTransportConfig transportConfig = operationMap.get(operation);

    if (transportConfig == null)
    {
      log.config(() -> "No transport configuration found for " + operation);
      // An unmapped operation gets -1 instead of an exception.
      return -1;
    }
    else
    {
      return transportConfig.getMaxMessageSize();
    }
  }

  @Override
  public void enqueueMessage(String operation, MessageWrapper<IMessage> wrapper)
  {
    BTransportConfig transportConfig = operationMap.get(operation);

    if (transportConfig == null)
    {
      // Without a mapping the wrapper is only logged; it is neither queued nor completed here.
      log.config(() -> "No transport configuration found for " + operation);
    }
    else
    {
      transportConfig.getChannelQueue().enqueueMessage(wrapper);
    }
  }

  @Override
  public void blockingEnqueueMessage(String operation, MessageWrapper<IMessage> wrapper)
  {
    BTransportConfig transportConfig = operationMap.get(operation);

    if (transportConfig == null)
    {
      log.config(() -> "No transport configuration found for " + operation);
    }
    else
    {
      transportConfig.getChannelQueue().blockingEnqueueMessage(wrapper);
    }
  }

  @Override
  public boolean isQueueFull(String operation)
  {
    BTransportConfig transportConfig = operationMap.get(operation);
    if (transportConfig == null)
    {
      log.config(() -> "No transport configuration found for " + operation);
      // For an unmapped operation, this check reports full and isQueueEmpty reports empty, so both
      // answer true.
      return true;
    }
    else
    {
      return transportConfig.getChannelQueue().isFull();
    }
  }

  @Override
  public boolean isQueueEmpty(String operation)
  {
    BTransportConfig transportConfig = operationMap.get(operation);
    if (transportConfig == null)
    {
      log.config(() -> "No transport configuration found for " + operation);
      return true;
    }
    else
    {
      return transportConfig.getChannelQueue().isEmpty();
    }
  }

  @Override
  public void validateConfiguration(String prefix, StringBuilder err)
  {
    // Descendants are searched at any depth. This can include transport configs that registerOps
    // never maps, because registerOps only reads direct properties.
    BTransportConfig[] transportConfigs = CompUtil.getDescendants(this, BTransportConfig.class);

    for (BTransportConfig transportConfig : transportConfigs)
    {
      transportConfig.validateConfiguration(prefix, err);
    }
  }


  /**
   * This overload and the next take a config directly and bypass the operationMap lookup.
   */
  protected BAbstractTransport getTransport(BTransportConfig transportConfig)
  {
    return transportConfig.getTransport();
  }

  protected BAbstractClientAuthenticator getAuthenticator(BTransportConfig transportConfig)
  {
    return transportConfig.getAuthenticator();
  }

  /**
   * Maps each transport configuration property name to its configuration.
   */
  protected void registerOps()
  {
    // The map is cleared first so that removed or renamed properties do not leave stale entries.
    operationMap.clear();

    for (Property prop : getProperties())
    {
      if (BTransportConfig.class.isAssignableFrom(prop.getType().getTypeClass()))
      {
        // For example, a property named X whose type is a transport config produces the entry X to
        // that config. Non-transport properties are skipped.
        operationMap.put(prop.getName(), get(prop).as(BTransportConfig.class));
      }
    }
  }


  /**
   * This is a plain HashMap, replaced wholesale by registerOps and read by every lookup above.
   */
  protected Map<String, BTransportConfig> operationMap = new HashMap<>();
  protected final static Logger log = Logger.getLogger("cloudLink.channel.base");
}
