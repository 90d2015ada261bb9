/*
 * Wraps an RPK challenge parameter string as the JSON body of a POST to a given URL with the given
 * request headers. toMessage ignores isFinal, so every call builds a new request from the same
 * stored fields.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.msg.IMessageBuilder;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.IMessage;

import java.net.URL;
import java.util.Map;
import java.util.Objects;

public class ForgeRpkChallengeRequest
  implements IMessageBuilder
{
  public ForgeRpkChallengeRequest(String challengeParameterString, URL url, Map<String, Object> requestHeaders)
  {
    // Only the parameter string is checked; a null URL or header map is passed to the builder
    // unchanged.
    Objects.requireNonNull(challengeParameterString, "RPK Challenge Parameters string must not be null");
    this.challengeParameterString = challengeParameterString;
    this.url = url;
    this.requestHeaders = requestHeaders;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    return  new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, requestHeaders)
      .mimeType("application/json; charset=utf-8")
      .body(challengeParameterString)
      .build();
  }


  private String challengeParameterString;
  private URL url;
  private Map<String, Object> requestHeaders;
}
