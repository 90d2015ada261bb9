/*
 * Turns Forge's JSON array of system connections into a map from server type to user name,
 * password and path. Elements lacking any of the four fields are skipped. When two elements share
 * a ServerType, the later one replaces the earlier. A non-JSON reply leaves the map null, and
 * isSuccessful() then reports false.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.security.BPassword;

/**
 * This object holds the system connection info (user, token and end point) from a Forge
 * connections response, keyed by server type.
 */
public class ForgeSystemConnectionsResponse
{
   public ForgeSystemConnectionsResponse(HttpResponseMessage response)
   {
      statusCode = response.getStatusCode();

      // This accepts "application/json" with or without parameters such as a charset.
      if (response.isJson())
      {
         // Parsing is not caught here, so a body that is not an array of objects throws out of the
         // constructor.
         JSONArray connections = new JSONArray(response.getBodyAsString());
         // Sized by the element count, which is the upper bound on how many entries are kept.
         connectionsMap = new HashMap<>(connections.length());

         for (int lcv = 0; lcv < connections.length(); ++lcv)
         {
            JSONObject info = connections.getJSONObject(lcv);
            if (info.has(KEY) && info.has(USER) && info.has(TOKEN) && info.has(END_POINT))
            {
               // The password text is stored as a BPassword rather than a plain String.
               connectionsMap.put(info.getString(KEY), new ConnectionInfo(info.getString(USER), BPassword.make(info.getString(TOKEN)), info.getString(END_POINT)));
            }
         }

         log.finest(() -> String.format("Forge connections info response status = %d, connection info count = %d", statusCode, connectionsMap.size()));
      }
      else
      {
         // the body may carry connection passwords, so it is not logged
         log.config(() -> String.format(BOOTSTRAP_ERROR_MSG_TEMPLATE, "application/json", "<omitted>"));
      }
   }

   public boolean isSuccessful()
   {
      // Success needs at least one complete entry as well as status 200.
      return (statusCode == 200) && (connectionsMap != null) && (!connectionsMap.isEmpty());
   }

   public Map<String, ConnectionInfo> getConectionsMap()
   {
      // Returns the map held by this object itself, not a copy. It is null when the reply was not
      // JSON.
      return connectionsMap;
   }

   private final int statusCode;
   private Map<String, ConnectionInfo> connectionsMap;

   protected static final Logger log = Logger.getLogger("cloudLink.auth.forge");
   private static final String BOOTSTRAP_ERROR_MSG_TEMPLATE =
      "Forge connections info response body is not in %s format, response body is %s";
   private static final String END_POINT = "Path";
   private static final String KEY = "ServerType";
   private static final String USER = "UserName";
   private static final String TOKEN = "Password";
}
