package com.tridium.cloudLink.transport;

import com.tridium.cloudLink.CloudLinkConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The response to an HTTP request. The body is copied when the message is made (peeked, so the
 * response's own body can still be read once by the transport); close() releases the response.
 */
public class HttpResponseMessage
  implements IMessage, IMessageResponse, AutoCloseable
{
  public HttpResponseMessage(Response response)
    throws IOException
  {
    this.response = response;
    this.headers = Collections.unmodifiableMap(response.headers().toMultimap());

    ResponseBody body = response.body();
    this.payload = body == null ? CloudLinkConstants.EMPTY_BYTES : response.peekBody(Long.MAX_VALUE).bytes();
  }

  /**
   * @return the HTTP status code.
   */
  public int getStatusCode()
  {
    return response.code();
  }

  /**
   * @return the response headers; names are in lower case.
   */
  public Map<String, List<String>> getHeaders()
  {
    return headers;
  }

  /**
   * @return true if a content-type value is "application/json", with or without parameters such
   * as "; charset=utf-8".
   */
  public boolean isJson()
  {
    List<String> contentTypes = headers.get("content-type");
    return contentTypes != null && contentTypes.stream().anyMatch(
      ct -> ct != null && ct.split(";")[0].trim().equalsIgnoreCase("application/json"));
  }

  /**
   * @return the body decoded as UTF-8; empty if there was no body.
   */
  public String getBodyAsString()
  {
    return new String(payload, StandardCharsets.UTF_8);
  }

  @Override
  public int getLength()
  {
    return payload.length;
  }

  @Override
  public byte[] getPayload()
  {
    return payload;
  }

  @Override
  public Map<String, Object> getMetadata()
  {
    return Collections.unmodifiableMap(headers);
  }

  @Override
  public void close()
  {
    response.close();
  }

  private final Response response;
  private final Map<String, List<String>> headers;
  private final byte[] payload;
}
