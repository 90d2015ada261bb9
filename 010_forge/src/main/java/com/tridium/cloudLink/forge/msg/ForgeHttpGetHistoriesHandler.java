/*
 * Builds one Forge get-histories HTTP POST from a single history query and turns its response into
 * a GetHistoriesResult. The constructor reads the registration host, the request properties and
 * the certificate alias from the channel config, then opens a JSON object. add writes the query
 * fields into that object, toMessage closes it and wraps it in a request, and getFuture links the
 * transport's response future to the caller's result future. The StringWriter, JSONWriter and
 * hasData flag are shared state that initializeMessage resets between messages, so add must run
 * before toMessage for each message.
 */
package com.tridium.cloudLink.forge.msg;

import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.END_TIME;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.FORGE_HTTP_GET_HISTORIES_API_PATH;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.GET_POST_RECORD;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.GET_PRE_RECORD;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.HISTORY_ID;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.RECORD_LIMIT;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.SORT_ORDER;
import static com.tridium.cloudLink.forge.msg.ForgeMsgConstants.START_TIME;

import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.forge.channel.BForgeHistoryChannelConfig;
import com.tridium.cloudLink.msg.GetHistoriesResult;
import com.tridium.cloudLink.msg.IGetHistoriesHandler;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONWriter;
import com.tridium.json.quick.QuickJSONWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BAbsTime;

/**
 * Formats a <code>GetHistoriesMessage</code> HTTP request for Forge. Each message carries a single
 * history request, written as fields of a <code>JSONObject</code>.
 */
public class ForgeHttpGetHistoriesHandler
  implements IGetHistoriesHandler
{
  /**
   * The config must be a BForgeHistoryChannelConfig, and its authenticator for the get-histories
   * operation must be a BFederatedIdentityAuthenticator; otherwise these casts throw
   * ClassCastException.
   */
  public ForgeHttpGetHistoriesHandler(BChannelConfig channelConfig)
  {
    config = (BForgeHistoryChannelConfig)channelConfig;

    String id = IGetHistoriesHandler.getOperationId();
    host = ((BFederatedIdentityAuthenticator)config.getAuthenticator(id)).getRegistrationHost();
    requestProps = config.getRequestProps(id);
    // Removing the alias from the property map means it reaches the request only through
    // certAlias, not among the properties handed to the builder.
    certAlias = (String)requestProps.remove("cert-alias");

    initializeMessage();
  }

  @Override
  public int add(
    String historyId,
    BAbsTime start,
    BAbsTime end,
    boolean descending,
    int maxRecordCount,
    boolean requestPrevRecord,
    boolean requestNextRecord)
  {
    // only a single history request is handled in each message
    if(hasData)
    {
      // A second call before toMessage leaves the JSON unchanged and reports the same size as the
      // first call did.
      return stringWriter.getBuffer().length() + 1;
    }
    // The id is written as a one-element array, e.g. "cloudId":["abc"].
    jsonSerializer.key(HISTORY_ID).array().value(historyId).endArray();

    jsonSerializer.key(START_TIME).value(start.encodeToString());
    jsonSerializer.key(END_TIME).value(end.encodeToString());
    // The key names ascending order, so descending=true is written as sortAscending:false.
    jsonSerializer.key(SORT_ORDER).value(!descending);
    jsonSerializer.key(RECORD_LIMIT).value(maxRecordCount);
    jsonSerializer.key(GET_PRE_RECORD).value(requestPrevRecord);
    jsonSerializer.key(GET_POST_RECORD).value(requestNextRecord);
    // The extra one in the returned size accounts for the single closing brace that toMessage
    // still has to write.
    hasData = true;
    // reports the current message length plus one
    return stringWriter.getBuffer().length() + 1;
  }

  @Override
  public CompletableFuture<IMessageResponse> getFuture(
    CompletableFuture<GetHistoriesResult> channelFuture,
    IMessage message)
  {
    CompletableFuture<IMessageResponse> reqFuture = new CompletableFuture<>();

    // Transport errors pass straight to channelFuture; otherwise the body is parsed, and a parse
    // failure such as a missing channel also completes channelFuture exceptionally.
    reqFuture.whenComplete((resp, err) ->
    {
      if(err != null)
      {
        channelFuture.completeExceptionally(err);
      }
      else
      {
        // try-with-resources closes the response after the body is read, whether parsing succeeds
        // or throws.
        try(HttpResponseMessage response = (HttpResponseMessage)resp)
        {
          GetHistoriesResult getHistoriesResult = new ForgeHttpGetHistoriesResult(response.getBodyAsString(), config);
          channelFuture.complete(getHistoriesResult);
        }
        catch(Exception ex)
        {
          channelFuture.completeExceptionally(ex);
        }
      }
    });

    return reqFuture;
  }

  private void initializeMessage()
  {
    stringWriter = new StringWriter();
    jsonSerializer = QuickJSONWriter.make(stringWriter); // minified JSON
    // Opening the object here means every body starts with "{" before any add writes to it.
    jsonSerializer.object();
    hasData = false;
  }

  @Override
  public IMessage toMessage(boolean isFinal)
  {
    // Closes the object that initializeMessage opened, giving a body such as
    // {"cloudId":["abc"],...,"includePostRecord":false}.
    jsonSerializer.endObject();
    stringWriter.flush();

    URL url = null;
    try
    {
      url = new URL("https://" + host + FORGE_HTTP_GET_HISTORIES_API_PATH);
    }
    catch(MalformedURLException ex)
    {
      // The stack trace is attached only when FINE logging is enabled.
      log.log(Level.INFO, "Unable to build URL for get history data request", log.isLoggable(Level.FINE) ? ex : null);
    }
    HttpRequestMessage msg = new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, requestProps)
      .mimeType("application/json")
      .body(stringWriter.getBuffer().toString())
      .certAlias(certAlias)
      .build();

    // When more messages follow, a fresh writer and object are started; a final message leaves the
    // closed writer in place.
    if(!isFinal)
    {
      initializeMessage();
    }

    return msg;
  }

  private final String host;
  private final String certAlias;
  private final Map<String, Object> requestProps;

  private StringWriter stringWriter;
  private JSONWriter jsonSerializer;
  private boolean hasData;

  private final BForgeHistoryChannelConfig config;

  private final static Logger log = Logger.getLogger("cloudLink.channel.history");
}
