package com.tridium.cloudLink.transport;

import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A non-2xx HTTP response, with its status code and headers (names in lower case). The message
 * is the error text taken from the body (or the reason phrase); the parsed JSON body is not kept.
 */
public class HttpStatusException extends IOException
{
  public HttpStatusException(int statusCode, String message, Map<String, List<String>> headers, JSONObject body)
  {
    super(message);
    this.statusCode = statusCode;
    this.headers = headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(headers);
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  public Map<String, List<String>> getHeaders()
  {
    return headers;
  }

  private final int statusCode;
  private final Map<String, List<String>> headers;
}
