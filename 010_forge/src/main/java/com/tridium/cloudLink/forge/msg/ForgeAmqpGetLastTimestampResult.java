/*
 * Parses the response to a get-last-timestamps request into a map from point id to its last known
 * timestamp. The constructor reads the body of the first message. Code 3 raises an IOException and
 * code 2 leaves the map empty. Any other code copies the timestamps and adds each id listed in
 * ErrorMessage with the default time. getLastTimestamps exposes the result read-only.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.msg.GetLastTimestampsResult;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;

/**
 * Implements the {@link GetLastTimestampsResult} interface
 */
public class ForgeAmqpGetLastTimestampResult implements GetLastTimestampsResult
{
  public ForgeAmqpGetLastTimestampResult(JSONObject data, Logger log) throws IOException
  {
    JSONObject body = null;
    try
    {
      body = data.getJSONArray("Messages").getJSONObject(0).getJSONObject("Body");
      // The response code is checked before anything else is read, so a server error never yields
      // a partial map.
      if (body.getInt("ResponseCode") == INTERNAL_SERVER_ERROR)
      {
        throw new IOException("Forge experienced an error:" + body.optString("ErrorMessage"));
      }
      else if (body.getInt("ResponseCode") != NO_TIMESTAMPS) // timestamps may be present
      {
        // JSON available
  //    "ErrorMessage": null,
  //    "PointsWithLastKnownTimeStamp": {
  //        "0ca7cf39-eab9-475b-88dc-767999155e72": "20210519T205836.265Z",
  //        "d7b5b95b-af80-4d59-841d-9d953264d069": "20210519T205836.249Z"
  //    },
  //    "ResponseCode": 0
  //  }
        JSONObject timestamps = body.getJSONObject("PointsWithLastKnownTimeStamp");
        Iterator it = timestamps.keys();
        while(it.hasNext())
        {
          String key = (String) it.next();
          // Each value is converted with BAbsTime.make. A string it cannot parse sends the
          // exception to the catch block.
          lastTimestamps.put(key, BAbsTime.make(timestamps.getString(key)));
        }

        // handle points not found in Forge
        Object err = body.opt("ErrorMessage");
        // ErrorMessage is read as comma-separated ids. For example, "a,b" adds "a" and "b" with
        // BAbsTime.DEFAULT. Ids are not trimmed, and an id also listed in the timestamps ends up
        // with the default time, because this put comes later.
        if (err instanceof String && !((String) err).isEmpty())
        {
          String[] ids = ((String) err).split(",");
          for (String id : ids) {
            lastTimestamps.put(id, BAbsTime.DEFAULT);
          }
        }
      }
    }
    catch (Exception ex)
    {
      // body is still null if the failure came from locating the first message, so only the later
      // failures log the error text.
      if (body != null)
      {
        String err = body.optString("ErrorMessage");
        log.info(() -> String.format("Error parsing last timestamps message: %s", err));
      }
      throw ex;
    }
  }

  /**
   *
   * @return an unmodifiable view of the last timestamps map provided by Forge
   */
  @Override
  public Map<String,BAbsTime> getLastTimestamps()
  {
    return Collections.unmodifiableMap(lastTimestamps);
  }

  private final Map<String, BAbsTime> lastTimestamps = new HashMap<>();

  /**
   * Response codes handled specially. All other codes are treated as carrying timestamps.
   */
  private final static int NO_TIMESTAMPS = 2;
  private final static int INTERNAL_SERVER_ERROR = 3;
}
