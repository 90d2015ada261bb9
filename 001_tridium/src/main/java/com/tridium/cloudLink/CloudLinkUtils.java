package com.tridium.cloudLink;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.json.JSONUtil;
import com.tridium.sys.Nre;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;

/**
 * Static helpers for JSON, HTTP headers, point lookup and permission checks; this class is never
 * instantiated.
 */
public final class CloudLinkUtils
{

  private CloudLinkUtils()
  {
    // prevent instantiation
  }

  /**
   * quietly see if the specified module name is installed/present.
   *
   * @param moduleName String module name
   * @return true is the module is installed, false if not.
   */
  public static boolean isModuleLoaded(String moduleName)
  {
    try
    {
      // Any exception, not only a missing module, is reported as false, as is a null result.
      return Nre.getModuleManager().loadModule(moduleName, RuntimeProfile.rt) != null;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Make a Shared Access Signature authorization header map an Azure token.
   * <p>
   *
   * @param sasToken String Azure SharedAccessSignature token
   * @return Map
   */
  public static Map<String, Object> makeSasTokenAuthHeaderMap(String sasToken)
  {
    // The token is used as given, with no scheme prefix added. The returned map is immutable,
    // unlike the bearer map below.
    return Collections.singletonMap("Authorization", sasToken);
  }

  /**
   * Make a bearer token authorization header map from the given Platform token
   *
   * @param token String Platform Bearer token
   * @return Map
   */
  public static Map<String, Object> makeBearerTokenAuthHeaderMap(String token)
  {
    // Uses a mutable map so callers can add more headers; token "abc" gives "Bearer abc".
    Map<String, Object> headers = new HashMap<>();
    headers.put("Authorization", "Bearer " + token);
    return headers;
  }

  /**
   * Create a JSONObject from an InputStream.
   * <p>
   * Note: This function is intended to load an entire JSON object file stream; for a stream
   * comprised of a JSON Array use {@link #fromInputStreamToJsonArray(InputStream)}.
   *
   * @param inputStream the input stream
   * @return JSON object.
   */
  public static JSONObject fromInputStreamToJsonObject(InputStream inputStream)
  {
    // Closing the reader also closes the caller's stream. Read and parse errors are rethrown
    // wrapped in an unchecked RuntimeException.
    try (InputStreamReader in = new InputStreamReader(inputStream, StandardCharsets.UTF_8))
    {
      return new JSONObject(new JSONTokener(in));
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Create a JSONArray from an InputStream.
   *
   * @param inputStream the input stream
   * @return JSONArray object.
   */
  public static JSONArray fromInputStreamToJsonArray(InputStream inputStream)
  {
    // Same stream-closing and error-wrapping behaviour as fromInputStreamToJsonObject.
    try (InputStreamReader in = new InputStreamReader(inputStream, StandardCharsets.UTF_8))
    {
      return new JSONArray(new JSONTokener(in));
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Write the .toString() value of the supplied Object obj into the output stream.
   * <p>
   * Allows nulls and treats as empty string.
   *
   * @param obj Object to call .toString on to write into the output stream.
   * @return function with a an output stream param to write the strings bytes to.
   */
  public static Consumer<OutputStream> fromStringToOutputStreamFunc(Object obj)
  {
    // obj.toString() runs only when the consumer runs, not when it is created. A null obj writes
    // zero bytes. The stream is neither flushed nor closed here.
    return (out) -> {
      try
      {
        out.write(Objects.toString(obj, "").getBytes(StandardCharsets.UTF_8));
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    };
  }

  /**
   * Returns true if JSONString a is equivalent to b. Property order is not important but property
   * names/values and array order is.
   *
   * @param o1 JSON String
   * @param o2 JSON String
   * @return boolean
   * @see #jsonEquivalent(JSONObject, JSONObject)
   */
  public static boolean jsonEquivalent(String o1, String o2)
  {
    Objects.requireNonNull(o1, "jsonEquivalent(): JSON String 1 must not be null");
    Objects.requireNonNull(o2, "jsonEquivalent(): JSON String 2 must not be null");

    // Both strings must parse as JSON objects; parse failures propagate to the caller.
    return jsonEquivalent(new JSONObject(o1), new JSONObject(o2));
  }

  /**
   * Returns true if JSONArray a is equivalent to b. Ordering of array items is important and array
   * item supports JsonObject JsonArray and other types. Other types used by JSON are Strings,
   * Numbers, Boolean and NULL, these are compared using .toString() results.
   *
   * @param a JSONArray
   * @param b JSONArray
   * @return boolean
   */
  public static boolean jsonEquivalent(JSONArray a, JSONArray b)
  {
    Objects.requireNonNull(a, "jsonEquivalent(): JSONArray 1 must not be null");
    Objects.requireNonNull(b, "jsonEquivalent(): JSONArray 2 must not be null");

    // Lengths must match.
    if (a.length() != b.length())
    {
      return false;
    }

    // Test array items one by one.
    for (int i = 0; i < a.length(); i++)
    {
      Object o1 = a.get(i);
      Object o2 = b.get(i);

      // first check if both items are JSONObjects or JSONArrays.
      if (o1 instanceof JSONObject)
      {
        if (!(o2 instanceof JSONObject))
        {
          return false;
        }

        if (!jsonEquivalent((JSONObject) o1, (JSONObject) o2))
        {
          return false;
        }
      }
      else if (o1 instanceof JSONArray)
      {
        if (!(o2 instanceof JSONArray))
        {
          return false;
        }
        if (!jsonEquivalent((JSONArray) o1, (JSONArray) o2))
        {
          return false;
        }
      }
      else
      {
        // the rest are not objects or arrays and compare equal using the toString() method.
        if (!Objects.toString(o1).equals(Objects.toString(o2)))
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Returns true if JSONObject o1 is equivalent to o2. Property order is NOT important but
   * property names/values and array order is.
   * <p>
   * Keys of both objects are compared in sorted order.
   *
   * @param o1 JSONObject
   * @param o2 JSONObject
   * @return boolean
   */
  public static boolean jsonEquivalent(JSONObject o1, JSONObject o2)
  {
    Objects.requireNonNull(o1, "jsonEquivalent(): JSONObject 1 must not be null");
    Objects.requireNonNull(o2, "jsonEquivalent(): JSONObject 2 must not be null");
    // key sets lengths must match.
    if (o1.length() != o2.length())
    {
      // Unequal key counts fail early, so the sorted walk below only has to compare matching
      // positions.
      return false;
    }

    // setup ordered key iterators to iterate over alphabetically sorted key sets.
    Iterator i1 = JSONUtil.sortedKeys(o1);
    // Both key lists are sorted, so equal objects yield identical key sequences step by step.
    Iterator i2 = JSONUtil.sortedKeys(o2);

    // now use sorted ordered key iterators test for key
    while (i1.hasNext())
    {
      if (!i2.hasNext())
      {
        return false;
      }

      // NOTE: keys may not be Strings, but  JSONObject stores them internally as Strings.
      String k1 = Objects.toString(i1.next());
      String k2 = Objects.toString(i2.next());

      // next keys must match.
      if (!k1.equals(k2))
      {
        return false;
      }

      Object v1 = o1.get(k1);
      // k2 equals k1 at this point, so k1 is used to look up both values.
      Object v2 = o2.get(k1);

      // same test as used above for JSONArray
      if (v1 instanceof JSONObject)
      {
        if (!(v2 instanceof JSONObject))
        {
          return false;
        }
        if (!jsonEquivalent((JSONObject) v1, (JSONObject) v2))
        {
          return false;
        }
      }
      else if (v1 instanceof JSONArray)
      {
        if (!(v2 instanceof JSONArray))
        {
          return false;
        }
        if (!jsonEquivalent((JSONArray) v1, (JSONArray) v2))
        {
          return false;
        }
      }
      else
      {
        if (!Objects.toString(v1).equals(Objects.toString(v2)))
        {
          return false;
        }
      }

    }
    if (i2.hasNext())
    {
      // remaining keys in o2 mean the objects differ.
      return false;
    }
    return true;
  }


  /**
   * The parent's type must be expectedParentType or a subtype of it. A sibling of exactly the
   * child's type is rejected, except when onlyFrozen is true and the child already sits in a
   * frozen (non-dynamic) slot.
   */
  public static void checkParentForDuplicates(BComponent parent, BComponent child, Type expectedParentType, boolean onlyFrozen, Context cx)
  {
    if (!parent.getType().is(expectedParentType))
    {
      throw new IllegalParentException("baja", "IllegalParentException.parentAndChild", new Object[]{parent.getType(), child.getType()});
    }
    SlotCursor<Property> slots = parent.getProperties();
    // Visits only properties whose values are instances of the child's class, subclasses included;
    // the exact-type test follows.
    while (slots.next(child.getClass()))
    {
      BValue val = slots.get();
      // The identity check skips the child itself when it is already parented here.
      if (val != child && child.getType().equals(val.getType()))
      {
        if (!onlyFrozen ||
          (child.getPropertyInParent() == null) ||
          child.getPropertyInParent().isDynamic())
        {
          throw new IllegalChildException("cloudLink",
            "illegalDuplicate.parentType.childType",
            new Object[]{parent.getType(), child.getType()});
        }
      }
    }
  }

  private static final Logger log = Logger.getLogger("cloudLink.util");

  public static BControlPoint findPoint(String requestId, String cloudId)
  {
    BControlPoint point = null;

    try
    {
      // Query for using cloudId
      BFacets facets = BFacets.make("cloudId", cloudId);
      // The id goes in through the facets and replaces {cloudId}; it is not pasted into the query
      // text.
      BOrd ord = BOrd.make("station:|slot:/|neql:nc:cloudId = {cloudId}");
      BQueryResult queryResult = (BQueryResult) ord.get(Sys.getStation(), facets);

      // iterator and get first point
      try (TableCursor<BIEntity> cursor = queryResult.cursor())
      {
        for (Iterator<? extends BIObject> it = cursor.iterator(); it.hasNext(); )
        {
          // Only the first match is used; any further points carrying the same cloudId are
          // ignored.
          point = it.next().as(BControlPoint.class);
          break;
        }
      }
    }
    catch (Exception e)
    {
      // The stack trace is attached only when FINE logging is enabled.
      log.log(Level.CONFIG, "Error getting point by CloudId " + requestId, log.isLoggable(Level.FINE) ? e : null);
    }

    // Fallback and attempt to use as Ord
    if (point == null)
    {
      try
      {
        // The id is treated as the rest of an ORD; for example, "slot:/Drivers/Pt" becomes
        // "station:|slot:/Drivers/Pt". Null is returned if both lookups fail.
        BOrd ord = BOrd.make("station:|" + cloudId);
        point = ord.get().as(BControlPoint.class);
      }
      catch (Exception e)
      {
        log.info(() -> String.format("unable to find point corresponding to id %s %s", cloudId, requestId));
      }

    }
    return point;
  }

  public static boolean isPointReadAllowed(BControlPoint point, Context cx)
  {
    // The operator flag on the point's own slot decides which level applies: operator read if it
    // is set, admin read otherwise.
    if (Flags.isOperator(point.getParent(), point.getPropertyInParent()))
    {
      return point.getPermissions(cx).hasOperatorRead();
    }
    else
    {
      return point.getPermissions(cx).hasAdminRead();
    }
  }

  public static boolean isPointWriteAllowed(BControlPoint point, Context cx)
  {
    // Same rule as isPointReadAllowed, applied to write permission.
    if (Flags.isOperator(point.getParent(), point.getPropertyInParent()))
    {
      return point.getPermissions(cx).hasOperatorWrite();
    }
    else
    {
      return point.getPermissions(cx).hasAdminWrite();
    }
  }

  /**
   * Returns the nav ORDs of every service found. Zero or several services are only logged, and any
   * failure yields an empty list.
   */
  public static List<BOrd> findCloudConnectionServiceOrds()
  {

    try
    {
      BComponent[] services = Sys.getServices(BCloudConnectionService.TYPE);
      if (services.length == 0)
      {
        log.info(() -> "No Cloud Connection Services defined.");
      }
      else if (services.length > 1)
      {
        log.info(() -> "Multiple Cloud Connection Services defined.");
      }

      return Arrays.stream(services)
          .map(s -> s.getNavOrd())
          .collect(Collectors.toList());
    }
    catch (Exception e)
    {
      log.warning(() -> String.format("Failed to retrieve Cloud Connection Service: %s", e.getMessage()));
    }
    return Collections.emptyList();
  }

  public static String makeMultiMapString(Map<String, List<String>> map)
  {
    // For example, {"a": [1, 2]} gives "{a=[1, 2]}"; entries follow the map's own key order.
    return map.keySet().stream()
        .map(key -> key + '=' + map.get(key).toString())
        .collect(Collectors.joining(", ", "{", "}"));
  }

  /**
   * Equal only to itself. The constant hash code is consistent with that, since only identical
   * objects compare equal.
   */
  public static final Context fallbackContext = new BasicContext()
  {
    @Override
    public boolean equals(Object obj)
    {
      return this == obj;
    }

    @Override
    public int hashCode()
    {
      return 1;
    }

    @Override
    public String toString()
    {
      return "cloudLink:fallbackContext";
    }
  };

}
