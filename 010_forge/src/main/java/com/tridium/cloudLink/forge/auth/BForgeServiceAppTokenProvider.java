package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.auth.BAbstractTokenProvider;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.transport.HttpRequestMessage;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "providerUrl",
      type = "BString",
      defaultValue = "BString.DEFAULT"
    ),
    @NiagaraProperty(
      name = "id",
      type = "BString",
      defaultValue = "BString.DEFAULT"
    ),
    @NiagaraProperty(
      name = "secret",
      type = "BPassword",
      defaultValue = "BPassword.DEFAULT"
    )
  }
)
public class BForgeServiceAppTokenProvider
  extends BAbstractTokenProvider
{

//region Properties
  /**
   * Slot for the {@code providerUrl} property.
   * The URL of the token provider
   *
   */
  public static final Property providerUrl = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code providerUrl} property.
   * The URL of the token provider
   *
   */
  public String getProviderUrl() {
    return getString(providerUrl);
  }

  /**
   * Set the {@code providerUrl} property.
   * The URL of the token provider
   *
   */
  public void setProviderUrl(String v) {
    setString(providerUrl, v, null);
  }

  /**
   * Slot for the {@code id} property.
   * The id of the token provider
   *
   */
  public static final Property id = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code id} property.
   * The id of the token provider
   *
   */
  public String getId() {
    return getString(id);
  }

  /**
   * Set the {@code id} property.
   * The id of the token provider
   *
   */
  public void setId(String v) {
    setString(id, v, null);
  }

  /**
   * Slot for the {@code secret} property.
   * Secret to authenticate with token provider
   *
   */
  public static final Property secret = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code secret} property.
   * Secret to authenticate with token provider
   *
   */
  public BPassword getSecret() {
    return (BPassword) get(secret);
  }

  /**
   * Set the {@code secret} property.
   * Secret to authenticate with token provider
   *
   */
  public void setSecret(BPassword v) {
    set(secret, v, null);
  }

//endregion Properties

//region Type

  @Override
  public Type getType() {return TYPE;}

  public static final Type TYPE = Sys.loadType(BForgeServiceAppTokenProvider.class);

//endregion Type

  private String token;

  /**
   * Gets the cached token if not expired. If expired, attempts to retrieve a new token from the token provider
   * @param messagingChannel message channel
   * @return A valid token
   */
  public Optional<String> getToken(BMessagingChannel messagingChannel) {
    // A cached token is reused until its expiry passes. A failed or impossible fetch clears the
    // token but leaves the expiry in the past, so the next call tries again.
    if (expiration.getMillis() < BAbsTime.now().getMillis()) {
      if (canAuthenticate()) {
        log.config("Obtaining new token");
        try {
          JSONObject tokenInfo = authenticate(messagingChannel , getId(), getSecret().getValue());
          this.token = tokenInfo.getString("access_token");
          // expires_in is in seconds; 3600 sets the expiry one hour from now. If this field is
          // missing, the exception is caught and the token just stored is cleared again.
          expiration = BAbsTime.now().add(BRelTime.makeSeconds(tokenInfo.getInt("expires_in")));
        } catch (Exception ex) {
          // Log exception at Warning and stack trace at Fine
          log.log(Level.WARNING, ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
          this.token = null;
        }
      } else {
        this.token = null;
      }
    }
    return Optional.ofNullable(this.token);
  }

  /**
   * Indicates if sufficient information has been provided to try to authenticate
   * @return True if authentication data has been provided.
   */
  public boolean canAuthenticate() {
    // All three settings must be present. A secret still at its default value counts as not
    // provided.
    return !getId().isEmpty() && !getSecret().isDefault() && !getProviderUrl().isEmpty();
  }

  /**
   * Authenticate using the supplied credentials and return the result TokenResponse
   * @param messagingChannel Messaging channel
   * @param clientId Client ID
   * @param clientSecret Secret key
   * @return JSONObject representing the token response
   * @throws InterruptedException
   * @throws ExecutionException
   * @throws TimeoutException
   * @throws MalformedURLException
   */
  private JSONObject authenticate(BMessagingChannel messagingChannel, String clientId, String clientSecret)
    throws InterruptedException, ExecutionException, TimeoutException, MalformedURLException {

    String ssoUrl = getProviderUrl();
    // Basic credentials are "id:secret" encoded as UTF-8, then Base64; id "abc" and secret "xyz"
    // give "YWJjOnh5eg==".
    String credentials = clientId +':' + clientSecret;
    String ssoBody = FORGE_SSO_URL_BODY;

    // Basic access authentication header
    Map<String, Object> headers = Collections.singletonMap(
      "Authorization",
      "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))
    );

    // The token request goes through the messaging channel's HTTP transport as a form-encoded
    // client-credentials grant, never by a direct connection.
    ForgeTokenResponse appToken = communicateViaTransport(messagingChannel, HttpRequestMessage.Method.POST, ssoUrl,
      "application/x-www-form-urlencoded", ssoBody, headers);
    return appToken.getTokenInfo();
  }

  private static ForgeTokenResponse communicateViaTransport(BMessagingChannel messagingChannel,
                                                       HttpRequestMessage.Method methodType,
                                                       final String uri, final String mimeType,
                                                       final String body, final Map<String, Object> headers)
    throws MalformedURLException, InterruptedException, ExecutionException, TimeoutException {
    log.config("Looking for messaging channel");
    // With no channel, or one that is not operational, this throws a RuntimeException; getToken
    // catches it and returns an empty token.
    if (messagingChannel != null && messagingChannel.isOperational()) {
      log.config("Messaging channel was detected.");
      CompletableFuture<ForgeTokenResponse> sysConnFuture = new CompletableFuture<>();
      HttpRequestMessage sysConnRequest
        = new HttpRequestMessage.Builder(methodType, new URL(uri), headers)
        .mimeType(mimeType)
        .body(body)
        .build();

      // doPrivileged makes the send run with this code's permissions rather than those of whatever
      // code called getToken.
      CompletableFuture<IMessageResponse> reqFuture
        = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) ()
          -> messagingChannel.sendAsync("HTTP", sysConnRequest));
      // Bridges the transport future into a typed one. A transport error, a failed cast or a
      // failed body read completes it exceptionally instead of leaving it pending.
      reqFuture.whenComplete((resp, err) -> {
        if (err != null) {
          sysConnFuture.completeExceptionally(err);
        } else {
          // The response is closed by try-with-resources after status and body have been read.
          try (HttpResponseMessage httpResp = (HttpResponseMessage) resp) {
            ForgeTokenResponse response = new ForgeTokenResponse(httpResp.getStatusCode(), httpResp.getBodyAsString());
            sysConnFuture.complete(response);
          } catch (Exception ex) {
            sysConnFuture.completeExceptionally(ex);
          }
        }
      });
      // Waits no longer than the HTTP transport's default message timeout; past that, a
      // TimeoutException propagates to getToken.
      ForgeTokenResponse forgeResponse = sysConnFuture.get(
        messagingChannel.getChannelConfig()
          .getTransport("HTTP")
          .getDefaultMessageTimeout()
          .getMillis(),
        TimeUnit.MILLISECONDS
      );
      return forgeResponse;
    } else {
      log.info("Messaging channel was not detected.");
      throw new RuntimeException("Messaging channel not found");
    }
  }

  private BAbsTime expiration = BAbsTime.DEFAULT;
  // Sent as-is as the form body of every token request.
  protected static final String FORGE_SSO_URL_BODY = "grant_type=client_credentials&scope=forge.access openid";

  protected static final Logger log = Logger.getLogger("cloudLink.auth.forge");
}
