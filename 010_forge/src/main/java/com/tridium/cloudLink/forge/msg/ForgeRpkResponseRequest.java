package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.URL;
import java.util.Map;
import java.util.Objects;

/**
 * Builds a POST request whose JSON body is the given response parameter string, sent to the given
 * URL with the given headers.
 */
public class ForgeRpkResponseRequest implements IMessageBuilder
{
  public ForgeRpkResponseRequest(String responseParameterString, URL url, Map<String, Object> requestHeaders)
  {
    // Only the body is checked here; url and requestHeaders are stored as given, even if null.
    Objects.requireNonNull(responseParameterString);
    
    this.responseParameterString = responseParameterString;
    this.url = url;
    this.requestHeaders = requestHeaders;
  }
  
  /**
   * Builds a JSON POST request carrying the response parameter string as its body.
   * 
   * @param isFinalAttempt indicates whether this is the final send attempt; not used here.
   */
  public IMessage toMessage(boolean isFinalAttempt)
  {
    return new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, requestHeaders)
      .mimeType("application/json; charset=utf-8")
      .body(responseParameterString)
      .build();
  }
  
  private String responseParameterString;
  private URL url;
  private Map<String, Object> requestHeaders;
}
