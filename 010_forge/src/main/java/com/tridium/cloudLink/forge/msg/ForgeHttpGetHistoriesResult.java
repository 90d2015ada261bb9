/*
 * Parses a Forge get-histories JSON response into one history's records, keyed by system id. The
 * constructor reads the first pointDetails entry and maps its pointId to a local history through
 * the config's histories channel. It then builds records of that history's record type from the
 * historyRecords array, plus optional pre and post boundary records that become context facets.
 * makeRecord and inflateRecord fill each record by walking its slots and reading matching JSON
 * fields. getHistoriesMap exposes the result; when there are no details or no matching history, it
 * holds an empty inner map.
 */
package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.HISTORY_RECORDS;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.POST_RECORD;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.PRE_RECORD;

import com.tridium.cloudLink.channel.BHistoriesChannel;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryCursor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BLong;
import javax.baja.sys.BNumber;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Parses the HTTP response for a <code>GetHistoriesMessage</code> request sent to Forge.
 */
@SuppressWarnings({
  "PMD.CommentSize",
  "PMD.CommentRequired",
  "PMD.MethodArgumentCouldBeFinal",
  "PMD.LocalVariableCouldBeFinal",
  "PMD.BeanMembersShouldSerialize",
  "PMD.UseConcurrentHashMap"
})
public class ForgeHttpGetHistoriesResult implements GetHistoriesResult
{
  // Throws if the body is not JSON with a pointDetails array, or if the config has no channel; the
  // handler's callback turns such exceptions into a failed result future.
  public ForgeHttpGetHistoriesResult(String body, BForgeHistoryChannelConfig config) throws Exception
  {
    systemId = config.getSystemId();
    JSONObject payload = new JSONObject(body);
    log.finest(() -> "ForgeHttpGetHistoriesResponse: bodyStr=" + body + "; payload=" + payload);

    JSONArray pointDetailsArray = payload.getJSONArray("pointDetails");
    if(pointDetailsArray.length() == 0)
    {
      log.info("get histories result aborting, no records returned from cloud data store");
      historyId = BHistoryId.DEFAULT;
      historyTable = null;
      return;
    }
    JSONObject pointDetails = pointDetailsArray.getJSONObject(0); // get first pointDetails history since we only allow one history per request

    String cloudId = pointDetails.getString("pointId");

    // The channel must be a BHistoriesChannel for this cast to succeed.
    BHistoriesChannel historiesChannel = (BHistoriesChannel)config.getChannel().orElseThrow(() -> new Exception("channel not found"));
    Optional<BIHistory> optHistory = historiesChannel.getHistory(cloudId);
    if(!optHistory.isPresent())
    {
      log.info("get histories result aborting, cloud id not found: " + cloudId);
      historyId = BHistoryId.DEFAULT;
      historyTable = null;
      return;
    }

    BIHistory history = optHistory.get();
    historyId = history.getId();
    // Every record, including the pre and post records, is created from this type spec, so JSON
    // fields are read against the local history's record properties.
    BTypeSpec spec = history.getRecordType();

    JSONObject preRecordJson = pointDetails.optJSONObject(PRE_RECORD);
    BHistoryRecord preRec = null;
    if(preRecordJson != null)
    {
      preRec = makeRecord(spec, preRecordJson);
    }

    JSONObject postRecordJson = pointDetails.optJSONObject(POST_RECORD);
    BHistoryRecord postRec = null;
    if(postRecordJson != null)
    {
      postRec = makeRecord(spec, postRecordJson);
    }

    BFacets cxFacets = null;
    try
    {
      // If building the facets throws, they stay null and the records are still returned.
      cxFacets = HistoryCursor.makeBoundaryRecordFacets(preRec, postRec);
    }
    catch(IOException ex)
    {
      log.log(Level.CONFIG, "error getting boundary record facet information", log.isLoggable(Level.FINE) ? ex : null);
    }

    JSONArray recordsJson = pointDetails.getJSONArray(HISTORY_RECORDS);
    List<BHistoryRecord> records = new ArrayList<>(recordsJson.length());

    for(int i = 0; i < recordsJson.length(); ++i)
    {
      records.add(makeRecord(spec, recordsJson.getJSONObject(i)));
    }

    // The context carries the boundary facets and the record count; for example, three
    // historyRecords entries give a count of 3.
    Context cx = GetHistoriesResult.makeHistoryQueryResultCountContext(cxFacets, records.size());
    historyTable = new RecordsWithContext(records, cx);
  }

  @Override
  public Page page()
  {
    // No paging is reported: every size, count and page number is zero.
    return new Page()
    {
      @Override
      public int getPageSize()
      {
        return 0;
      }

      @Override
      public int getTotalElements()
      {
        return 0;
      }

      @Override
      public int getPageCount()
      {
        return 0;
      }

      @Override
      public int getPageNumber()
      {
        return 0;
      }
    };
  }

  @Override
  public Links links()
  {
    // Every link is null, because the response carries no navigation.
    return new Links()
    {
      @Override
      public String getFirst()
      {
        return null;
      }

      @Override
      public String getSelf()
      {
        return null;
      }

      @Override
      public String getNext()
      {
        return null;
      }

      @Override
      public String getLast()
      {
        return null;
      }
    };
  }

  @Override
  public Map<String, Map<BHistoryId, RecordsWithContext>> getHistoriesMap()
  {
    if(historyTable == null)
    {
      // Even with no matching history, the system id still maps, but to an empty map.
      return Collections.singletonMap(systemId, Collections.emptyMap());
    }

    // Each call returns the same records and context.
    return Collections.singletonMap(systemId, Collections.singletonMap(historyId, historyTable));
  }

  public String getVersion()
  {
    // Returns "1".
    return Objects.toString(VERSION);
  }

  // Creates a record from the spec and sets its timestamp from "time"; if that timestamp cannot be
  // decoded, it is logged and the instance's timestamp is left as it was. The "value" field is
  // passed separately, while "properties" supplies the other fields, with an absent object treated
  // as empty.
  private static BHistoryRecord makeRecord(BTypeSpec spec, JSONObject recordJson)
  {
    BHistoryRecord rec = spec.getInstance().as(BHistoryRecord.class);
    try
    {
      rec.setTimestamp(BAbsTime.make(recordJson.getString("time")));
    }
    catch(IOException ex)
    {
      log.info("Unable to deserialize history timestamp");
    }

    Object value = recordJson.get("value");
    JSONObject properties = recordJson.optJSONObject("properties");
    if(properties == null)
    {
      properties = new JSONObject();
    }

    inflateRecord(rec, "", properties, value);

    return rec;
  }

  // Walks every property of the record. Complex properties are rebuilt from a new instance
  // recursively, with keys prefixed by their path, so child "b" of complex property "a" reads key
  // "a.b". At the top level, timestamp is skipped and the value property takes the separate value
  // argument instead of a properties key.
  @SuppressWarnings("unchecked")
  private static void inflateRecord(BComplex record, String prefix, JSONObject json, Object value)
  {
    SlotCursor<Property> properties = record.getProperties();
    while(properties.next())
    {
      Property property = properties.property();

      if((prefix != null) && (prefix.isEmpty()) && property.getName().equals("timestamp"))
      {
        continue;
      }

      Type propType = property.getType();
      if(propType.is(BComplex.TYPE))
      {
        BComplex complexProp = (BComplex)propType.getInstance();
        inflateRecord(complexProp, prefix + property.getName() + '.', json, value);

        record.set(property, (BValue)complexProp);
        continue;
      }

      try
      {
        Object prop = json.opt(prefix + property.getName());

        if((prefix != null) && (prefix.isEmpty()) && property.getName().equals("value"))
        {
          prop = value;
        }

        if(prop == null)
        {
          // A missing key leaves the property at the instance's value.
          continue;
        }

        if(propType.is(BINumeric.TYPE))
        {
          // A Long maps straight to BLong; an Integer such as 5 for a BLong property falls through
          // to the Number branch and is cast from 5.0.
          if((prop instanceof Long) && propType.is(BLong.TYPE))
          {
            record.set(property, BLong.make((Long)prop));
            continue;
          }

          if(prop instanceof Number)
          {
            record.set(property, BNumber.cast(((Number)prop).doubleValue(), propType));
          }
          else
          {
            // Values that are not numbers are parsed from their text, e.g. "72.5" becomes 72.5.
            record.set(property, BNumber.cast(Double.parseDouble(prop.toString()), propType));
          }
        }
        else if(propType.is(BIBoolean.TYPE))
        {
          if(prop instanceof Boolean)
          {
            record.set(property, BBoolean.make((Boolean)prop));
          }
          else
          {
            record.set(property, BBoolean.make(prop.toString()));
          }
        }
        else if(propType.is(BIEnum.TYPE))
        {
          // An Integer selects the range entry by ordinal, e.g. 2; any other value is looked up by
          // its text as a tag.
          if(prop instanceof Integer)
          {
            record.set(property, ((BIEnum)propType.getInstance()).getEnum().getRange().get(((Integer)prop).intValue()));
          }
          else
          {
            record.set(property, ((BIEnum)propType.getInstance()).getEnum().getRange().get(prop.toString()));
          }
        }
        else
        {
          // Other simple types are decoded from the value's string form.
          record.set(property, (BValue)((BSimple)propType.getInstance().as(BSimple.class)).decodeFromString(prop.toString()));
        }
      }
      catch(IOException ex)
      {
        // A decode failure only skips this field; the rest of the record is still filled.
        log.log(Level.INFO, "error decoding history record field " + prefix + property.getName(), log.isLoggable(Level.FINE) ? ex : null);
      }
    }
  }

  // Null when the response had no details or no matching history.
  private final RecordsWithContext historyTable;
  private final BHistoryId historyId;

  // The only key of the map that getHistoriesMap returns.
  private final String systemId;

  private static final int VERSION = 1;

  private final static Logger log = Logger.getLogger("cloudLink.channel.history");
}
