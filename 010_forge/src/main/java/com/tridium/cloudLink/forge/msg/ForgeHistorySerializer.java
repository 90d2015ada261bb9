package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.HISTORY_RECORDS;

import com.tridium.cloudLink.forge.util.Utils;
import com.tridium.cloudLink.history.HistoryItemWrapper;
import com.tridium.json.JSONWriter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * Writes history records as one JSON document: {"historyRecords":[{...},...]}. Each record holds
 * pointId (the history's cloud id), time, value and properties, the record shape that
 * ForgeHttpGetHistoriesResult reads back from Forge.
 */
public class ForgeHistorySerializer
{
  public ForgeHistorySerializer(JSONWriter jsonSerializer)
  {
    this.jw = jsonSerializer;
  }

  /**
   * Opens the document and the records array.
   */
  public void serializeStart()
  {
    jw.object();
    jw.key(HISTORY_RECORDS).array();
  }

  /**
   * Writes one record. A trend record's value slot becomes "value"; every other simple slot but the
   * timestamp goes into "properties" in its encoded form.
   */
  public void serializeRecord(HistoryItemWrapper item)
  {
    BHistoryRecord record = item.getItem().getRecord();
    Property valueProperty = (record instanceof BTrendRecord) ? ((BTrendRecord) record).getValueProperty() : null;

    jw.object();
    jw.key(POINT_ID).value(item.getCloudId());
    jw.key(TIME).value(record.getTimestamp().encodeToString());
    jw.key(VALUE).value(valueProperty == null ? null : Utils.getStringValue(record.get(valueProperty)));

    jw.key(PROPERTIES).object();
    SlotCursor<Property> properties = record.getProperties();
    while (properties.next())
    {
      Property property = properties.property();
      BValue value = properties.get();
      if (property.equals(BHistoryRecord.timestamp) || property.equals(valueProperty) || !(value instanceof BSimple))
      {
        continue;
      }

      try
      {
        jw.key(property.getName()).value(((BSimple) value).encodeToString());
      }
      catch (IOException ex)
      {
        // The property is left out; the rest of the record is still written.
        log.log(Level.INFO, "Unable to encode history record property " + property.getName(), log.isLoggable(Level.FINE) ? ex : null);
      }
    }
    jw.endObject();

    jw.endObject();
  }

  /**
   * Closes the records array and the document.
   */
  public void serializeEnd()
  {
    jw.endArray();
    jw.endObject();
  }

  private final JSONWriter jw;

  private static final String POINT_ID = "pointId";
  private static final String TIME = "time";
  private static final String VALUE = "value";
  private static final String PROPERTIES = "properties";

  private final static Logger log = Logger.getLogger("cloudLink.channel.history");
}
