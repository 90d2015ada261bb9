/*
 * Turns a Niagara alarm record into one JSON object on the inherited JSON writer. serializeAlarm
 * writes the fields in a fixed order. Private static helpers fill in parts of it: the target,
 * which is resolved from the alarm's source ord list; a body holding the alarm data as an embedded
 * JSON string; and the state, priority and ack values, which are mapped from ordinals and numbers
 * onto enums. The constructor stores the alarm channel config, which supplies the system guid and
 * type. Each call sets _hasData to record that something was written.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.forge.alarm.AckStates;
import com.tridium.cloudLink.forge.alarm.AlarmStates;
import com.tridium.cloudLink.forge.alarm.Priorities;
import com.tridium.cloudLink.forge.channel.BForgeAmqpAlarmChannelConfig;
import com.tridium.cloudLink.forge.util.Utils;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.util.BFormat;

/**
 *  Forge Alarm Handler
 * @see ForgeAmqpHandler
 */
public abstract class ForgeAmqpAlarmHandler extends ForgeAmqpHandler
{

  protected ForgeAmqpAlarmHandler(BForgeAmqpAlarmChannelConfig config)
  {
    this.config = config;
  }

  protected void serializeAlarm(BAlarmRecord alarm)
  {
    // Opens the record's object, and every key below goes into it until the final endObject. The
    // writer must therefore be at a point where it accepts a value.
    jsonSerializer.object();

    jsonSerializer.key("Id").value(alarm.getUuid());
    jsonSerializer.key("CreatedTime").value(alarm.getTimestamp().encodeToString());

    jsonSerializer.key("CreatorId").value("NiagaraFramework");
    jsonSerializer.key("CreatorType").value("Niagara4");

    // The system guid is written here and again as a SystemGuid body property further down.
    jsonSerializer.key("GeneratorId").value(config.getSystemGuid());
    jsonSerializer.key("GeneratorType").value("CloudLink");

    // Writes TargetId, TargetType and TargetContext in place. This call never lets an exception
    // escape, because resolution failures fall back to the encoded source ord list.
    addTargetProperties(alarm, jsonSerializer);


    jsonSerializer.key("Body");

    jsonSerializer.object();

    jsonSerializer.key("Type").value("TextualBody");
    // The body is built as a separate JSONObject and then written as a string, so "Value" holds
    // JSON text rather than a nested object, and "Format" tells the reader how to parse it.
    JSONObject bodyValue = new JSONObject();

    buildBody(bodyValue, alarm);

    jsonSerializer.key("Value").value(bodyValue.toString());
    jsonSerializer.key("Format").value("application/json");
    jsonSerializer.endObject();

    jsonSerializer.key("TriggeringEvents");

    // An array holding exactly one event object, made from the alarm's transition name and its
    // ordinal.
    jsonSerializer.array().object();
    jsonSerializer.key("EventType").value(alarm.getAlarmTransition().toString());
    jsonSerializer.key("EventId").value(alarm.getAlarmTransition().getOrdinal());
    jsonSerializer.endObject().endArray();

    jsonSerializer.key("BodyProperties");

    jsonSerializer.array();

      jsonSerializer.object();
      jsonSerializer.key("Key").value("SystemType");
      jsonSerializer.key("Value").value(config.getSystemType());
      jsonSerializer.endObject();

      jsonSerializer.object();
      jsonSerializer.key("Key").value("SystemGuid");
      jsonSerializer.key("Value").value(config.getSystemGuid());
      jsonSerializer.endObject();

      jsonSerializer.object();
      jsonSerializer.key("Key").value("ordList");
      // The value is the whole encoded source ord list, not just the last ord used to resolve the
      // target.
      jsonSerializer.key("Value").value(alarm.getSource().encodeToString());
      jsonSerializer.endObject();

    jsonSerializer.endArray();

    jsonSerializer.key("AlarmState").value(getAlarmState(alarm).toString());
    jsonSerializer.key("Priority").value(getAlarmPriority(alarm).toString());
    jsonSerializer.key("AckState").value(getAlarmAckState(alarm).toString());
    jsonSerializer.key("AckTime").value(alarm.getAckTime().encodeToString());
    jsonSerializer.key("AckUser").value(alarm.getUser());

    jsonSerializer.endObject();

    // Set only after the full object has been written. Nothing in this class resets it.
    _hasData = true;
  }

  /**
   * Resolves the last ord of the alarm's source. An alarm source extension is replaced by its
   * parent point. An alarm source whose parent is a control point is replaced by that parent.
   * Otherwise the resolved object itself is used as a "Device". The id is the cloud id when one is
   * present; if not, it is the encoded source ord list. Any exception during resolution gives
   * "Device" with the encoded ord list.
   */
  private static void addTargetProperties(BAlarmRecord alarm, JSONWriter jsonSerializer)
  {
    StringBuilder targetIdList = new StringBuilder();
    StringBuilder targetTypeList = new StringBuilder();
    try
    {
      BOrdList source = alarm.getSource();
      log.finer(() -> String.format("ForgeAlarmMessage: getSource() alarm:%s; alarm source ordList=%s", alarm, source));
      // When the source list is empty, the default ord is resolved instead. Any failure there ends
      // in the catch block's fallback.
      BOrd sourceOrd = BOrd.DEFAULT;
      if (source.size() > 0)
      {
        sourceOrd = source.get(source.size() - 1); // last ord in list, this should be the source point/slot path
      }

      // The ord is resolved relative to the local station's root slot, so slot paths in the source
      // list are read from the station root.
      BObject sourceObj = BOrd.make(BOrd.make("local:|station:|slot:/"), sourceOrd).resolve().get();
      BControlPoint sourcePoint = null;
      if (sourceObj instanceof BAlarmSourceExt)
      {
        log.finest(() -> String.format("Alarm source is BAlarmSourceExt:%s", sourceObj.asComponent().getSlotPath()));
        sourcePoint = ((BAlarmSourceExt) sourceObj.as(BAlarmSourceExt.class)).getParentPoint();
      }
      else if (sourceObj instanceof BIAlarmSource)
      {
        log.finest(() -> String.format("Alarm source is BIAlarmSource:%s", sourceObj.asComponent().getSlotPath()));
        final BComponent parent = sourceObj.asComplex().getParent().asComponent();
        if (parent instanceof BControlPoint)
        {
          log.finest((() -> String.format("Found control point parent for alarm source:%s [%s]", parent.getSlotPath(), parent.getType())));
          sourcePoint = (BControlPoint) parent.as(BControlPoint.class);
        }
        else
        {
          log.finest(() -> String.format("BIAlarmSource parent is not a control point:%s [%s]", parent.getSlotPath(), parent.getType()));
        }
      }
      // A point is reported as "Point" and anything else as "Device". Both use the encoded source
      // ord list when no cloud id is tagged.
      if (sourcePoint != null)
      {
        targetIdList.append(CloudLinkTagUtil.getCloudIdString(sourcePoint).orElse(alarm.getSource().encodeToString()));
        targetTypeList.append("Point");
      }
      else
      {
        targetIdList.append(CloudLinkTagUtil.getCloudIdString(sourceObj).orElse(alarm.getSource().encodeToString()));
        targetTypeList.append("Device");
      }
    }
    catch (Exception ex)
    {
      // Logs at CONFIG level and attaches the stack trace only when FINE logging is enabled.
      log.log(Level.CONFIG, "Cannot resolve alarm to cloud point: " + ex, log.isLoggable(Level.FINE) ? ex : null);
      targetIdList.append(alarm.getSource().encodeToString());
      targetTypeList.append("Device");
    }

    jsonSerializer.key("TargetId").value(targetIdList.toString());

    jsonSerializer.key("TargetType").value(targetTypeList.toString());

    jsonSerializer.key("TargetContext").value("Alarm");
  }

  /**
   * Copies every alarm-data facet under its own key. msgText, matched without regard to case, is
   * treated as a BFormat pattern and formatted against the record. The fixed keys are added
   * afterwards, so a facet with one of those names is replaced by the record's own value.
   */
  private static void buildBody(JSONObject bodyValue, BAlarmRecord record)
  {
    BFacets alarmData = record.getAlarmData();
    for (String key : alarmData.list())
    {
      if (key.equalsIgnoreCase("msgText"))
      {
        // The key keeps its original case, so "MsgText" and "msgText" are both formatted and
        // stored as spelled.
        bodyValue.put(key, BFormat.make(alarmData.get(key).toString()).format(record));
      }
      else
      {
        bodyValue.put(key, alarmData.get(key));
      }
    }

    bodyValue.put("AlarmClass", record.getAlarmClass());
    bodyValue.put("NormalTime", record.getNormalTime().encodeToString());
    bodyValue.put("LastUpdateTime", record.getLastUpdate().encodeToString());
    bodyValue.put("AckRequired", record.getAckRequired());
    bodyValue.put("Priority", record.getPriority());
    bodyValue.put("AlarmState", record.getSourceState().toString());
    bodyValue.put("AlarmTransition", record.getAlarmTransition().toString());
  }

  /**
   * Maps source-state ordinals 0 to 3 onto the enum. Any other ordinal gives Undefined.
   */
  private static AlarmStates getAlarmState(BAlarmRecord record)
  {
    switch (record.getSourceState().getOrdinal())
    {
      case 0:
        return AlarmStates.Normal;
      case 1:
        return AlarmStates.Offnormal;
      case 2:
        return AlarmStates.Fault;
      case 3:
        return AlarmStates.Alert;
    }

    return AlarmStates.Undefined;
  }

  /**
   * Maps ack-state ordinals 0 to 2 onto the enum. Any other ordinal gives Undefined.
   */
  private static AckStates getAlarmAckState(BAlarmRecord record)
  {
    switch (record.getAckState().getOrdinal())
    {
      case 0:
        return AckStates.Acked;
      case 1:
        return AckStates.Unacked;
      case 2:
        return AckStates.Pending;
    }

    return AckStates.Undefined;
  }

  /**
   * Splits the Niagara priority into bands of about 33, where lower numbers are more severe. For
   * example, priority 100 falls in 98..130 and gives Error. Negative values and values above 255
   * match no band and give Undefined.
   */
  private static Priorities getAlarmPriority(BAlarmRecord record)
  {
    int priority = record.getPriority();

    if (Utils.isBetween(priority, 0, 31))
    {
      return Priorities.Emergency;
    }
    else if (Utils.isBetween(priority, 32, 64))
    {
      return Priorities.Alert;
    }
    else if (Utils.isBetween(priority, 65, 97))
    {
      return Priorities.Critical;
    }
    else if (Utils.isBetween(priority, 98, 130))
    {
      return Priorities.Error;
    }
    else if (Utils.isBetween(priority, 131, 163))
    {
      return Priorities.Warning;
    }
    else if (Utils.isBetween(priority, 164, 196))
    {
      return Priorities.Notice;
    }
    else if (Utils.isBetween(priority, 197, 229))
    {
      return Priorities.Information;
    }
    else if (Utils.isBetween(priority, 230, 255))
    {
      return Priorities.Diagnostic;
    }

    return Priorities.Undefined;
  }

  protected boolean _hasData;
  protected final BForgeAmqpAlarmChannelConfig config;
  private final static Logger log = Logger.getLogger("cloudLink.channel.alarm");
}
