package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.URL;
import java.util.Map;

/**
 * Builds a POST request with no body, sent to the given URL with the given headers.
 */
public class ForgeSystemConnectionsRequest implements IMessageBuilder
{
  public ForgeSystemConnectionsRequest(URL url, Map<String, Object> requestHeaders)
  {
    this.url = url;
    this.requestHeaders = requestHeaders;
  }
  
  /**
   * Builds a JSON POST request without a body.
   * 
   * @param isFinalAttempt indicates whether this is the final send attempt; not used here.
   */
  public IMessage toMessage(boolean isFinalAttempt)
  {
    // A JSON content type is set even though the request has no body.
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, requestHeaders)
      .mimeType("application/json; charset=utf-8")
      .build();
  }
  
  private URL url;
  private Map<String, Object> requestHeaders;
}
