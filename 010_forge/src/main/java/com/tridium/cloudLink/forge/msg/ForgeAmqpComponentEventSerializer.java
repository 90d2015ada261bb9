/*
 * Writes a station component event, such as a changed property of a subscribed point, as keys in a
 * JSON object that the caller has already opened and will close. The target is the source
 * component. Its id is the component's cloud id or, failing that, its slot path, and its type is
 * point for a control point and device otherwise. BodyProperties carry the system type, the slot
 * path and the event id. When the event has a slot, they also carry the slot name, plus the
 * current value of that slot if it is a property.
 */
package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.BODY;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.BODY_PROPERTIES;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.COMPONENT_ORD;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CREATED_TIME;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CREATOR_ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CREATOR_ID_NIAGARA;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CREATOR_TYPE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.CREATOR_TYPE_NIAGARA;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.EVENT_ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.EVENT_TYPE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.EVENT_TYPE_COMPONENT_EVENT;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.EVENT_VALUE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.SYSTEM_TYPE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.TARGET_CONTEXT;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.TARGET_ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.TARGET_TYPE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.TARGET_TYPE_DEVICE;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.TARGET_TYPE_POINT;

import com.tridium.cloudLink.forge.channel.BForgeMonoTransportChannelConfig;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.json.JSONWriter;

import java.util.Objects;
import java.util.UUID;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Slot;

/**
 * This serializer is for the BComponentEvent objects of a station, such as a changed
 * property of a subscribed point.
 */
public class ForgeAmqpComponentEventSerializer
{
  /**
   * Writes keys into an object the caller has already opened. The target is the source component:
   * its cloud id when it has one, otherwise its slot path. A changed property also gives its new
   * value.
   */
  public void serialize(BComponentEvent event, BForgeMonoTransportChannelConfig config, JSONWriter jw)
  {
    // The event must have a source component, or the next line throws a NullPointerException.
    BComponent source = event.getSourceComponent();
    // Objects.toString turns a null slot path into the text "null". This value is both the
    // fallback target id and the component ORD body property.
    String slotPath = Objects.toString(source.getSlotPath());

    jw.key(ID).value(UUID.randomUUID().toString());
    jw.key(CREATED_TIME).value(BAbsTime.now().encodeToString());
    jw.key(CREATOR_ID).value(CREATOR_ID_NIAGARA);
    jw.key(CREATOR_TYPE).value(CREATOR_TYPE_NIAGARA);
    // The cloud id comes back as an Optional; an untagged component falls back to its slot path.
    jw.key(TARGET_ID).value(CloudLinkTagUtil.getCloudIdString(source).orElse(slotPath));
    // Any component that is not a BControlPoint, folders included, is labelled as a device.
    jw.key(TARGET_TYPE).value(source instanceof BControlPoint ? TARGET_TYPE_POINT : TARGET_TYPE_DEVICE);
    // The target context value is the same constant that names the slot path body property below.
    jw.key(TARGET_CONTEXT).value(COMPONENT_ORD);
    // As for BEvents, the body is JSON null and the event data goes into BodyProperties.
    jw.key(BODY).value(null);

    jw.key(BODY_PROPERTIES).array();
    ForgeAmqpEventSerializer.writeBodyProperty(SYSTEM_TYPE, config.getSystemType(), jw);
    ForgeAmqpEventSerializer.writeBodyProperty(COMPONENT_ORD, slotPath, jw);
    // The event id is written as decimal text, so id 3 becomes "3".
    ForgeAmqpEventSerializer.writeBodyProperty(EVENT_ID, String.valueOf(event.getId()), jw);
    Slot slot = event.getSlot();
    // An event with no slot writes only the first three body properties.
    if (slot != null)
    {
      ForgeAmqpEventSerializer.writeBodyProperty(SLOT, slot.getName(), jw);
      // Only a property slot holds a value to read; other slots get only their name.
      if (slot.isProperty())
      {
        // The value is read from the component at serialization time, not taken from the event, so
        // a later change is what gets sent. A null value becomes "null".
        ForgeAmqpEventSerializer.writeBodyProperty(EVENT_VALUE, Objects.toString(source.get(slot.asProperty())), jw);
      }
    }
    // Closes the BodyProperties array before the event type is written outside it.
    jw.endArray();

    jw.key(EVENT_TYPE).value(EVENT_TYPE_COMPONENT_EVENT);
  }

  /**
   * The key name for the changed slot, capitalized like the other body property keys.
   */
  private static final String SLOT = "Slot";
}
