package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeAmqpEventChannelConfig;
import com.tridium.cloudLink.msg.IEventSerializer;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.json.JSONWriter;

import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.event.BEvent;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.tag.BIEntity;

/**
 * This serializer is for the BEvent objects in a Niagara station.
 */
public class ForgeAmqpEventSerializer implements IEventSerializer<BEvent>
{
  /**
   * Writes keys into an object the caller has already opened. The values are held in instance
   * fields between steps, so calls on one instance must not overlap.
   */
  @Override
  public void serialize(BEvent event, BChannelConfig channelConfig, JSONWriter jw)
  {
    // Any other config type fails here with ClassCastException.
    BForgeAmqpEventChannelConfig config = (BForgeAmqpEventChannelConfig) channelConfig;

    createdTime = event.getTimestamp().encodeToString();
    id = event.getUuid().toString();
    targetContext = "BOrdList";
    targetId = event.getSource().toString();
    targetType = "BEvent";
    creatorId = "NiagaraFramework";
    creatorType = "Niagara4";
    eventType = "BEvent";

    // Runs after the defaults above are set, so values carried by the event win.
    checkForExternalValues(event);

    jw.key("Id").value(id);
    jw.key("CreatedTime").value(createdTime);
    jw.key("CreatorId").value(creatorId);
    jw.key("CreatorType").value(creatorType);
    jw.key("TargetId").value(targetId);
    jw.key("TargetType").value(targetType);
    jw.key("TargetContext").value(targetContext);
    // The body is sent as JSON null. The event data goes into BodyProperties instead.
    jw.key("Body").value(null);

    writeBodyProperties(event, config, jw);

    jw.key("EventType").value(eventType);
  }

  /**
   * In case the {@link BEvent} object has the original attributes
   * of any of these fields, they will override the defaults.
   * @param event The {@link BEvent} to check for external values.
   */
  protected void checkForExternalValues(BEvent event)
  {
    BValue value = event.getValue();
    if (value.isComplex())
    {
      BComplex valCpx = value.asComplex();

      // A createdTime override must be a BAbsTime, otherwise the cast throws.
      Optional.ofNullable(valCpx.get("createdTime")).ifPresent(v -> createdTime = ((BAbsTime) v).encodeToString());
      Optional.ofNullable(valCpx.get("creatorId")).ifPresent(v -> creatorId = Objects.toString(v));
      Optional.ofNullable(valCpx.get("creatorType")).ifPresent(v -> creatorType = Objects.toString(v));
      Optional.ofNullable(valCpx.get("eventType")).ifPresent(v -> eventType = Objects.toString(v));
      Optional.ofNullable(valCpx.get("id")).ifPresent(v -> id = Objects.toString(v));
      Optional.ofNullable(valCpx.get("targetContext")).ifPresent(v -> targetContext = Objects.toString(v));
      Optional.ofNullable(valCpx.get("targetId")).ifPresent(v -> targetId = Objects.toString(v));
      Optional.ofNullable(valCpx.get("targetType")).ifPresent(v -> targetType = Objects.toString(v));
    }
  }

  protected void writeBodyProperties(BEvent event, BForgeAmqpEventChannelConfig cfg, JSONWriter jw)
  {
    jw.key("BodyProperties").array();

    // note that the event source may not be resolve-able to a BObject
    if (event.getSource().size() < 1)
    {
      log.config(String.format("Event %s has an empty source ord list.", event.getUuid().toString()));
    }
    else
    {
      try
      {
        // Only the last ord is resolved, relative to the station.
        BOrd sourceOrd = event.getSource().get(event.getSource().size() - 1); // last ord in list, this should be the source point/slot path
        // hoist the cloud id of the event source if available
        OrdTarget sourceObjTarget = sourceOrd.resolve(Sys.getStation());
        BObject sourceObj = sourceObjTarget.get();
        // A source that is not a BIEntity throws here and is logged. The remaining body properties
        // are still written.
        if (CloudLinkTagUtil.hasCloudId((BIEntity) sourceObj))
        {
          writeBodyProperty(
              "CloudId",
              CloudLinkTagUtil.getCloudId((BIEntity) sourceObj).get().toString(),
              jw);
        }
      }
      catch (Exception ex)
      {
        // no exceptions need to escape here ... just log it
        log.log(Level.WARNING, String.format("Error in resolving the source of event (%s): %s", event.getUuid().toString(), ex.getMessage()), log.isLoggable(Level.FINE) ? ex : null);
      }
    }

    writeBodyProperty("EventUuid", event.getUuid().toString(), jw);
    writeBodyProperty("EventTimestamp", event.getTimestamp().encodeToString(), jw);
    writeBodyProperty("EventSource", event.getSource().toString(), jw);
    writeBodyProperty("SystemType", cfg.getSystemType(), jw);

    BValue eventValue = event.getValue();
    // The whole value is also written as its string form, even when its properties are expanded
    // below.
    writeBodyProperty("EventValue", Objects.toString(eventValue), jw);
    if (eventValue.isComplex())
    {
      SlotCursor<Property> props = eventValue.asComplex().getProperties();
      while (props.next())
      {
        // skip properties that might be overridden elsewhere
        if (ForgeMsgConstants.OVERRIDE_PROPS.contains(props.property().getName()))
          continue;

        BValue v = props.get();
        if (v.isComplex())
        {
          writeComplexBodyProperty(props.property().getName(), v.asComplex(), jw);
        }
        else
        {
          writeBodyProperty(props.property().getName(), Objects.toString(v), jw);
        }
      }
    }

    jw.endArray();
  }

  /**
   * Writes a single name/value pair into a JSON object.
   * @param name The name of the item to write
   * @param value The value of the item or null
   * @param jw The JSONWriter to use. Must not be null.
   */
  protected static void writeBodyProperty(String name, String value, JSONWriter jw)
  {
    Objects.requireNonNull(name, "BodyProperty key must not be null");
    jw.object().key("Key").value(name).key("Value").value(value).endObject();
  }

  /**
   * Flattens nested complexes into dotted keys, e.g. "a.b.c". OVERRIDE_PROPS are not filtered at
   * this level.
   */
  protected static void writeComplexBodyProperty(String name, BComplex c, JSONWriter jw)
  {
    c.getProperties().stream().forEach(p -> {
      BValue v = c.get(p);
      if (v.isComplex())
      {
        writeComplexBodyProperty(name + DOT + p.getName(), v.asComplex(), jw);
      }
      else
      {
        writeBodyProperty(name + DOT + p.getName(), Objects.toString(v), jw);
      }
    });
  }

  private String creatorId = "NiagaraFramework";
  private String creatorType = "Niagara4";
  private String targetId;
  private String targetType = "BEvent";
  private String targetContext;
  private String eventType = "BEvent";
  private String id;
  private String createdTime;

  public static final String DOT = ".";

  protected static final Logger log = Logger.getLogger("cloudLink.channel.event");
}
