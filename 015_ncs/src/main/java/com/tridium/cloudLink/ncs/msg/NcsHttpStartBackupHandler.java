/*
 * Builds the HTTP POST that starts a backup at the recovery endpoint on the registration host. The
 * constructor takes the host from the federated authenticator and the request properties from the
 * NCS backup channel config. The request has no body. When reqFuture completes, getFuture turns
 * the response body into an NcsHttpStartBackupResult and completes the channel future with it.
 */
package com.tridium.cloudLink.ncs.msg;

import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.file.IFileUploadInfo;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.cloudLink.ncs.channel.BNcsBackupChannelConfig;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NcsHttpStartBackupHandler implements IStartFileUploadHandler
{
  public NcsHttpStartBackupHandler(BChannelConfig channelConfig)
  {
    config = (BNcsBackupChannelConfig) channelConfig;
    host = ((BFederatedIdentityAuthenticator) config.getAuthenticator(IStartFileUploadHandler.getOperationId())).getRegistrationHost();
    requestProps = config.getRequestProps();
    // The cert alias is removed from the props and passed to the builder separately; it is null if
    // absent.
    certAlias = (String) requestProps.remove("cert-alias");
  }

  @Override
  public int add(final String value)
  {
    // The start request carries no body, so every value is ignored and its size is always 0.
    return 0;
  }

  @Override
  public CompletableFuture<IMessageResponse> getFuture(final CompletableFuture<IFileUploadInfo> channelFuture,
    final IMessage message)
  {
    CompletableFuture<IMessageResponse> reqFuture = new CompletableFuture<>();
    reqFuture
      .whenComplete((resp, err) ->
      {
        if (err != null)
        {
          channelFuture.completeExceptionally(err);
        }
        else
        {
          // try-with-resources closes the response after its body is read. Any exception from the
          // cast, the read or the result constructor completes channelFuture exceptionally.
          try(HttpResponseMessage response = (HttpResponseMessage)resp)
          {
            IFileUploadInfo startBackupResult = new NcsHttpStartBackupResult(response.getBodyAsString());
            channelFuture.complete(startBackupResult);
          }
          catch (Exception ex)
          {
            channelFuture.completeExceptionally(ex);
          }
        }
      });
    return reqFuture;
  }

  @Override
  public IMessage toMessage(final boolean isFinal)
  {
    URL url = null;
    try
    {
      url = new URL("https://" + this.host + "/api/v1/recover/backups");
    }
    catch (MalformedURLException ex)
    {
      // The exception is logged only at FINE. url stays null and is passed on to the builder.
      log.log(Level.WARNING, "Unable to build URL for start backup request", log.isLoggable(Level.FINE) ? ex : null);
    }
    // Unlike the end request, this request sets no MIME type and no body.
    HttpRequestMessage msg = new HttpRequestMessage.Builder(HttpRequestMessage.Method.POST, url, requestProps)
      .certAlias(certAlias)
      .build();
    return msg;
  }

  private final String host;
  private final String certAlias;
  private final Map<String, Object> requestProps;
  private final BNcsBackupChannelConfig config;
  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");
}
