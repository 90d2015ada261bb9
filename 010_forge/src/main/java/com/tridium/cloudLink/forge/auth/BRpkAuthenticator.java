package com.tridium.cloudLink.forge.auth;

import static com.tridium.cloudLink.CloudLinkConstants.ECDSA_SHA256_ALGORITHM;
import static com.tridium.cloudLink.CloudLinkConstants.ECDSA_SHA256_HSM_ALGORITHM;
import static com.tridium.cloudLink.CloudLinkConstants.KEY_PREFIX;
import static com.tridium.cloudLink.CloudLinkConstants.NIAGARA_SYSTEM_ID_SEPARATOR;
import static com.tridium.cloudLink.CloudLinkConstants.RETRY_AFTER;
import static com.tridium.cloudLink.forge.ForgeConstants.AUTH_PLATFORM_TYPE_RPK;
import static com.tridium.cloudLink.forge.ForgeConstants.NIAGARA_SYSTEM_ID_PREFIX;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkUtils;
import com.tridium.cloudLink.auth.BClientAuthenticatorsFolder;
import com.tridium.cloudLink.auth.BKeyStoreType;
import com.tridium.cloudLink.auth.EcdsaKeyPairGeneratorSupplier;
import com.tridium.cloudLink.auth.HsmSignatureKeyStoreHelper;
import com.tridium.cloudLink.auth.IKeyStoreHelper;
import com.tridium.cloudLink.auth.SignatureKeyStoreHelper;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.forge.msg.ForgeRpkChallengeRequest;
import com.tridium.cloudLink.forge.msg.ForgeRpkResponseRequest;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.HttpStatusException;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.util.BIDevConfigurer;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.json.JSONObject;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.HsmManager;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;

/**
 * The RPK (raw public key) authenticator identifies the system to the Forge cloud gateway service
 * by a key pair of its own: an EC key pair kept in the station key store (or the platform's
 * hardware security module when there is one). The system is registered once with its public key
 * and the ownership code its owner got from the cloud service; the registration's status is then
 * polled until the service has provisioned the system. To authenticate, the system asks for a
 * challenge, signs it with its private key and sends the signature back; the answer is an access
 * token, with which the system's connections (IoT hub host, device id and SAS token per server
 * type) are fetched. Those are the connection information the AMQP transports and the file
 * uploaders ask for; they are fetched again when their SAS tokens are about to expire.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "registrationState",
    type = "BSystemRegistrationState",
    defaultValue = "BSystemRegistrationState.DEFAULT",
    flags = 257
  ),
  @NiagaraProperty(
    name = "authenticationState",
    type = "BSystemAuthenticationState",
    defaultValue = "BSystemAuthenticationState.DEFAULT",
    flags = 259
  ),
  @NiagaraProperty(
    name = "authenticatorId",
    type = "BString",
    defaultValue = "BString.make(AUTH_PLATFORM_TYPE_RPK)",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "systemOwnershipCode",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "registrationHost",
    type = "BString",
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "keyStoreType",
    type = "BKeyStoreType",
    defaultValue = "BKeyStoreType.DEFAULT",
    flags = 259
  ),
  @NiagaraProperty(
    name = "statusMessage",
    type = "String",
    defaultValue = "",
    flags = 259
  )
})
@NiagaraAction(
  name = "startRegistration",
  flags = 257
)
public class BRpkAuthenticator
  extends BAbstractForgeAuthenticator
{

//region Properties

  /**
   * Registration of the system with the cloud gateway service: unregistered, needsProvisioning
   * (sent and accepted, the service has not provisioned the system yet) or registered.
   */
  public static final Property registrationState = newProperty(257, BSystemRegistrationState.DEFAULT, null);
  public BSystemRegistrationState getRegistrationState() { return (BSystemRegistrationState)get(registrationState); }
  public void setRegistrationState(BSystemRegistrationState v) { set(registrationState, v, null); }

  /**
   * State of the last challenge and response exchange.
   */
  public static final Property authenticationState = newProperty(259, BSystemAuthenticationState.DEFAULT, null);
  public BSystemAuthenticationState getAuthenticationState() { return (BSystemAuthenticationState)get(authenticationState); }
  public void setAuthenticationState(BSystemAuthenticationState v) { set(authenticationState, v, null); }

  /**
   * The id the channel configs and transports name this authenticator by.
   */
  public static final Property authenticatorId = newProperty(1, BString.make(AUTH_PLATFORM_TYPE_RPK), null);

  /**
   * The code the system's owner got from the cloud service to claim the system; sent with the
   * registration.
   */
  public static final Property systemOwnershipCode = newProperty(0, "", null);
  public String getSystemOwnershipCode() { return getString(systemOwnershipCode); }
  public void setSystemOwnershipCode(String v) { setString(systemOwnershipCode, v, null); }

  /**
   * Host name (with an optional port) of the cloud gateway service that registers and
   * authenticates the system and hands out its connections.
   */
  public static final Property registrationHost = newProperty(0, BString.DEFAULT, null);
  public String getRegistrationHost() { return getString(registrationHost); }
  public void setRegistrationHost(String v) { setString(registrationHost, v, null); }

  /**
   * Where the system's key pair is kept: the platform's hardware security module or the station
   * key store.
   */
  public static final Property keyStoreType = newProperty(259, BKeyStoreType.DEFAULT, null);
  public BKeyStoreType getKeyStoreType() { return (BKeyStoreType)get(keyStoreType); }
  public void setKeyStoreType(BKeyStoreType v) { set(keyStoreType, v, null); }

  /**
   * The last problem of the registration or authentication; empty when there is none.
   */
  public static final Property statusMessage = newProperty(259, "", null);
  public String getStatusMessage() { return getString(statusMessage); }
  public void setStatusMessage(String v) { setString(statusMessage, v, null); }

  /**
   * Registers the system with the cloud gateway service (an unregistered system), or asks again
   * for the status of a registration that waits for provisioning.
   */
  public static final Action startRegistration = newAction(257, null);
  public void startRegistration() { invoke(startRegistration, null, null); }

//endregion Properties

//region Service Lifecycle

  @Override
  public void serviceStarted()
    throws Exception
  {
    // Nothing starts without a connection service, or when it has a fatal fault.
    if (getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true)) return;

    super.serviceStarted();
    // Registration, status polls and the challenge exchanges run on this single thread.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor("rpkAuth", 2L, TimeUnit.MINUTES);
    setAuthenticationState(BSystemAuthenticationState.unauthenticated);
    getConnectionService().ifPresent(ccs -> ccs.registerForConnectionServiceReady(this::connectionServiceReady));
    registerTransport();
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    super.serviceStopped();
    if (executor != null) executor.shutdownNow();
    cachedConnectionInfoMap = Collections.emptyMap();
  }

  @Override
  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  /**
   * Once the connection service is ready: loads (or makes) the system's key pair, resumes the
   * status polls of a registration waiting for provisioning, and authenticates a registered
   * system.
   */
  private void connectionServiceReady()
  {
    try
    {
      executor.execute(() ->
      {
        try
        {
          getKeyStoreHelper();
        }
        catch (Exception ex)
        {
          log.log(Level.WARNING, "Unable to load or create the RPK key pair", log.isLoggable(Level.FINE) ? ex : null);
          setStatusMessage(KEY_ERROR);
          return;
        }
        int state = getRegistrationState().getOrdinal();
        if (state == BSystemRegistrationState.NEEDS_PROVISIONING)
        {
          checkRegistration();
        }
        else if (state == BSystemRegistrationState.REGISTERED)
        {
          authenticate();
        }
      });
    }
    catch (Exception ex)
    {
      // The executor is shut down when the service stopped before the connection service was ready.
      log.log(Level.FINE, "RPK authenticator not started", ex);
    }
  }

  private void registerTransport()
  {
    // Every request of this authenticator goes over the HTTP transport of the messaging channel.
    getConnectionService().ifPresent(ccs -> messagingChannel = (BMessagingChannel)ccs.getChannel("Messaging"));
    if (messagingChannel == null)
      log.warning("Could not find messaging channel for use by the RPK Authenticator; will not be able to authenticate!");
  }

//endregion Service Lifecycle

//region Client authenticator

  // The SAS tokens reach the transports through getConnectionInfo; no message handler needs more.
  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps)
  {
  }

  @Override
  public Map<String, Object> getPlatformProperties()
  {
    Map<String, Object> props = new HashMap<>();
    props.put("systemGuid", getSystemGuid());
    props.put("systemType", getSystemType());
    props.put("systemId", getSystemId());
    return props;
  }

  @Override
  public boolean canAuthenticate()
  {
    return isOperational() && isProvisioned();
  }

  @Override
  public boolean isRegistered()
  {
    return getRegistrationState().isRegistered();
  }

  /**
   * The connection of the given server type ("IoTHub2", "IoTHub", ...): hostName (the IoT hub
   * host), id (the device id) and token (its SAS token, as a password). Empty while the system is
   * not registered and provisioned, or when the cloud service gave no connection of that type.
   * A missing or expiring connection is fetched again (challenge, response, connections) within
   * {@link #CONNECTION_INFO_TIMEOUT_SECONDS} seconds.
   */
  @Override
  public Map<String, IValueWrapper<?>> getConnectionInfo(String id)
  {
    if (!isOperational())
    {
      log.finest("getConnectionInfo called while authenticator is not operational");
      return Collections.emptyMap();
    }
    // As for the other authenticators: no security manager gives nothing, a caller without the
    // permission gets a SecurityException.
    SecurityManager sm = System.getSecurityManager();
    if (sm == null)
    {
      log.finest("getConnectionInfo called with no security manager");
      return Collections.emptyMap();
    }
    sm.checkPermission(new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION"));

    if (!isProvisioned())
    {
      log.finest("getConnectionInfo called while the system is not registered");
      return Collections.emptyMap();
    }

    ConnectionInfo info = cachedConnectionInfoMap.get(id);
    if (info == null || isExpiring(info))
    {
      try
      {
        authenticate().get(CONNECTION_INFO_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      }
      catch (InterruptedException | ExecutionException | TimeoutException ex)
      {
        log.log(Level.INFO, "error updating connection info", log.isLoggable(Level.FINE) ? ex : null);
      }
      info = cachedConnectionInfoMap.get(id);
    }
    if (info == null)
    {
      log.fine(() -> "No connection information of type " + id);
      return Collections.emptyMap();
    }

    Map<String, IValueWrapper<?>> connectionMap = new HashMap<>();
    connectionMap.put("hostName", new StringWrapper(info.getPath()));
    connectionMap.put("id", new StringWrapper(info.getUserName()));
    connectionMap.put("token", new PasswordWrapper(info.getPassword()));
    return connectionMap;
  }

//endregion Client authenticator

//region Registration

  /**
   * The system's public key, Base64 of its X.509 (SubjectPublicKeyInfo) encoding; null when the
   * key pair cannot be loaded or made.
   */
  public String getSystemPublicKey()
  {
    try
    {
      PublicKey key = AccessController.doPrivileged((PrivilegedExceptionAction<PublicKey>)() -> getKeyStoreHelper().getPublicKey());
      return key == null ? null : Base64.getEncoder().encodeToString(key.getEncoded());
    }
    catch (PrivilegedActionException ex)
    {
      log.log(Level.WARNING, "Unable to get the RPK public key", log.isLoggable(Level.FINE) ? ex.getException() : null);
      return null;
    }
  }

  public void doStartRegistration()
  {
    if (!isOperational() || executor == null)
    {
      log.warning("Start registration called when RPK Authenticator is not operational");
      setStatusMessage(NOT_OPERATIONAL);
      return;
    }
    int state = getRegistrationState().getOrdinal();
    if (state == BSystemRegistrationState.REGISTERED)
    {
      log.info("Start registration called when already registered");
      return;
    }
    if (state == BSystemRegistrationState.NEEDS_PROVISIONING)
    {
      // The registration was accepted already; only its status is asked for again.
      executor.execute(this::checkRegistration);
      return;
    }
    if (getRegistrationHost().isEmpty())
    {
      setStatusMessage(NO_HOST);
      return;
    }
    if (getSystemOwnershipCode().isEmpty())
    {
      setStatusMessage(NO_OWNERSHIP_CODE);
      return;
    }
    setStatusMessage("");
    // The system id is made once and kept: it names the system in every later request.
    if (getSystemId().isEmpty())
    {
      setSystemId(makeSystemId());
    }
    executor.execute(this::register);
  }

  /**
   * Sends the registration: ownership code, system id, public key and system type, over TLS with
   * the system's certificate when its key is in the station key store.
   */
  protected void register()
  {
    IMessage msg;
    try
    {
      String certAlias = getCertAlias();
      if (getSystemPublicKey() == null)
      {
        setStatusMessage(KEY_ERROR);
        return;
      }
      msg = new ForgeRegistrationRequest(getRegistrationHost(), this, certAlias).toMessage(true);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "Unable to make the RPK registration request", log.isLoggable(Level.FINE) ? ex : null);
      setStatusMessage(REGISTRATION_ERROR);
      return;
    }

    send(msg).whenComplete((resp, err) ->
    {
      if (err != null)
      {
        Throwable cause = unwrap(err);
        log.log(Level.WARNING, "Error in RPK registration: " + cause.getMessage(), log.isLoggable(Level.FINE) ? cause : null);
        setStatusMessage(REGISTRATION_ERROR + ": " + cause.getMessage());
        return;
      }
      HttpResponseMessage httpResp = (HttpResponseMessage)resp;
      ForgeRegistrationResponse response = new ForgeRegistrationResponse(httpResp);
      if (response.isSuccessful())
      {
        log.config(() -> "RPK registration accepted, status " + response.getMessage());
        registrationStatus(response.getMessage(), httpResp.getHeaders());
      }
      else
      {
        log.info(() -> "RPK registration not accepted: status " + httpResp.getStatusCode() + ", " + response.getMessage());
        setStatusMessage(REGISTRATION_ERROR + ": " + response.getMessage());
      }
    });
  }

  /**
   * Asks for the status of the registration of a system waiting for provisioning.
   */
  protected void checkRegistration()
  {
    if (getRegistrationState().getOrdinal() != BSystemRegistrationState.NEEDS_PROVISIONING) return;

    IMessage msg;
    try
    {
      msg = new ForgeRegistrationStatusRequest(getRegistrationHost(), getSystemId(), getCertAlias()).toMessage(true);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "Unable to make the RPK registration status request", log.isLoggable(Level.FINE) ? ex : null);
      setStatusMessage(REGISTRATION_ERROR);
      return;
    }

    send(msg).whenComplete((resp, err) ->
    {
      if (err != null)
      {
        Throwable cause = unwrap(err);
        if (cause instanceof HttpStatusException && isRejection(((HttpStatusException)cause).getStatusCode()))
        {
          // The service does not know (or no longer accepts) the registration: it has to be sent again.
          log.info(() -> "RPK registration rejected: " + cause.getMessage());
          setRegistrationState(BSystemRegistrationState.unregistered);
          setStatusMessage(REGISTRATION_REJECTED + ": " + cause.getMessage());
          return;
        }
        log.log(Level.INFO, "Error getting RPK registration status, retrying", log.isLoggable(Level.FINE) ? cause : null);
        setStatusMessage(REGISTRATION_ERROR + ": " + cause.getMessage());
        scheduleRegistrationCheck(cause instanceof HttpStatusException
                                  ? getRetryAfter(((HttpStatusException)cause).getHeaders())
                                  : DEFAULT_RETRY_SECONDS);
        return;
      }
      HttpResponseMessage httpResp = (HttpResponseMessage)resp;
      ForgeRegistrationResponse response = new ForgeRegistrationResponse(httpResp);
      if (response.isSuccessful())
      {
        registrationStatus(response.getMessage(), httpResp.getHeaders());
      }
      else
      {
        scheduleRegistrationCheck(getRetryAfter(httpResp.getHeaders()));
      }
    });
  }

  /**
   * Applies a registration status of the service: "registered" completes the registration and
   * authenticates, "unregistered" rejects it, anything else (e.g. "needsProvisioning") waits and
   * asks again after the retry-after seconds of the answer.
   */
  private void registrationStatus(String status, Map<String, List<String>> headers)
  {
    if (BSystemRegistrationState.registered.getTag().equalsIgnoreCase(status))
    {
      setRegistrationState(BSystemRegistrationState.registered);
      setStatusMessage("");
      authenticate();
    }
    else if (BSystemRegistrationState.unregistered.getTag().equalsIgnoreCase(status))
    {
      setRegistrationState(BSystemRegistrationState.unregistered);
      setStatusMessage(REGISTRATION_REJECTED);
    }
    else
    {
      setRegistrationState(BSystemRegistrationState.needsProvisioning);
      scheduleRegistrationCheck(getRetryAfter(headers));
    }
  }

  private void scheduleRegistrationCheck(int delaySeconds)
  {
    try
    {
      executor.schedule(this::checkRegistration, delaySeconds, TimeUnit.SECONDS);
    }
    catch (Exception ex)
    {
      log.log(Level.FINE, "RPK registration status check not scheduled", ex);
    }
  }

  /**
   * "N4:{station name}:{host id}"; the host id comes from a dev configurer
   * (cloudLinkInternal:AuthDevConfigurer) beside this authenticator, otherwise from the platform.
   */
  private String makeSystemId()
  {
    String stationName = Sys.isStation() ? Sys.getStation().getStationName() : "";
    BIDevConfigurer[] configurers = getParent() instanceof BClientAuthenticatorsFolder
                                    ? ((BClientAuthenticatorsFolder)getParent()).getChildren(BIDevConfigurer.class)
                                    : new BIDevConfigurer[0];
    String hostId = Arrays.stream(configurers)
                          .filter(c -> AUTH_DEV_CONFIGURER.equals(c.getType().toString()))
                          .findFirst()
                          .map(c -> String.valueOf(c.configure(this, MAKE_HOST_ID)))
                          .orElse(Sys.getHostId());
    return NIAGARA_SYSTEM_ID_PREFIX + NIAGARA_SYSTEM_ID_SEPARATOR + stationName + NIAGARA_SYSTEM_ID_SEPARATOR + hostId;
  }

//endregion Registration

//region Authentication

  /**
   * Runs the challenge and response exchange and fetches the system's connections. One exchange
   * runs at a time: a call while one runs gets its future.
   */
  protected CompletableFuture<Void> authenticate()
  {
    CompletableFuture<Void> result;
    synchronized (authLock)
    {
      if (authFuture != null && !authFuture.isDone()) return authFuture;
      result = new CompletableFuture<>();
      authFuture = result;
    }
    setAuthenticationState(BSystemAuthenticationState.authenticationPending);

    CompletableFuture<Map<String, ConnectionInfo>> connections;
    try
    {
      String systemId = getSystemId();
      String challengeParameters = new JSONObject().put(SYSTEM_ID, systemId).toString();
      IMessage msg = new ForgeRpkChallengeRequest(challengeParameters, makeUrl(CHALLENGE_PATH), makeHeaders()).toMessage(true);
      connections = send(msg)
        .thenCompose(resp -> answerChallenge(systemId, (HttpResponseMessage)resp))
        .thenCompose(this::requestConnections);
    }
    catch (Exception ex)
    {
      connections = new CompletableFuture<>();
      connections.completeExceptionally(ex);
    }

    connections.whenComplete((map, err) ->
    {
      if (err != null)
      {
        Throwable cause = unwrap(err);
        log.log(Level.WARNING, "RPK authentication failed: " + cause.getMessage(), log.isLoggable(Level.FINE) ? cause : null);
        setAuthenticationState(BSystemAuthenticationState.authenticationFailed);
        setStatusMessage(AUTHENTICATION_ERROR + ": " + cause.getMessage());
        result.completeExceptionally(cause);
        return;
      }
      // The whole map is replaced, never changed, so readers see the old or the new one.
      cachedConnectionInfoMap = map;
      log.config(() -> "RPK authentication complete, connection types " + map.keySet());
      setAuthenticationState(BSystemAuthenticationState.authenticated);
      setStatusMessage("");
      result.complete(null);
    });
    return result;
  }

  /**
   * Signs the challenge of the service with the system's private key and sends the signature;
   * the answer is the access token. The system GUID the answer carries is kept.
   */
  private CompletableFuture<String> answerChallenge(String systemId, HttpResponseMessage challengeResponse)
  {
    try
    {
      String challenge = new JSONObject(challengeResponse.getBodyAsString()).getString(CHALLENGE);
      byte[] signature = AccessController.doPrivileged((PrivilegedExceptionAction<byte[]>)() ->
        getKeyStoreHelper().sign(challenge.getBytes(StandardCharsets.UTF_8)));

      String responseParameters = new JSONObject()
        .put(SYSTEM_ID, systemId)
        .put(CHALLENGE, challenge)
        .put(SIGNATURE, Base64.getEncoder().encodeToString(signature))
        .put(ALGORITHM, ECDSA_SHA256_ALGORITHM)
        .toString();
      IMessage msg = new ForgeRpkResponseRequest(responseParameters, makeUrl(RESPONSE_PATH), makeHeaders()).toMessage(true);
      return send(msg).thenApply(resp ->
      {
        HttpResponseMessage httpResp = (HttpResponseMessage)resp;
        JSONObject tokenInfo = new ForgeTokenResponse(httpResp.getStatusCode(), httpResp.getBodyAsString()).getTokenInfo();
        String guid = tokenInfo.optString(SYSTEM_GUID, "");
        if (!guid.isEmpty() && !guid.equals(getSystemGuid()))
        {
          setSystemGuid(guid);
        }
        tokenExpiry = System.currentTimeMillis() + tokenInfo.optInt(EXPIRES_IN, DEFAULT_TOKEN_SECONDS) * 1000L;
        return tokenInfo.getString(ACCESS_TOKEN);
      });
    }
    catch (PrivilegedActionException ex)
    {
      throw new CompletionException(ex.getException());
    }
    catch (Exception ex)
    {
      throw new CompletionException(ex);
    }
  }

  /**
   * Fetches the system's connections with the access token.
   */
  private CompletableFuture<Map<String, ConnectionInfo>> requestConnections(String accessToken)
  {
    try
    {
      Map<String, Object> headers = CloudLinkUtils.makeBearerTokenAuthHeaderMap(accessToken);
      headers.putAll(makeHeaders());
      // The forge.msg request, authorised by the bearer token (the forge.auth one of the same name
      // presents a certificate instead).
      IMessage msg = new com.tridium.cloudLink.forge.msg.ForgeSystemConnectionsRequest(makeUrl(CONNECTIONS_PATH), headers).toMessage(true);
      return send(msg).thenApply(resp ->
      {
        ForgeSystemConnectionsResponse response = new ForgeSystemConnectionsResponse((HttpResponseMessage)resp);
        if (!response.isSuccessful())
        {
          throw new CompletionException(new IOException("no connection information returned"));
        }
        return response.getConectionsMap();
      });
    }
    catch (Exception ex)
    {
      throw new CompletionException(ex);
    }
  }

  /**
   * True when the connection's SAS token expires within {@link #EXPIRY_MARGIN_MILLIS}; a token
   * without an expiry ("se") lasts as long as the access token it was fetched with.
   */
  private boolean isExpiring(ConnectionInfo info)
  {
    String token = AccessController.doPrivileged((PrivilegedAction<String>)() ->
      info.getPassword() == null ? null : info.getPassword().getValue());
    long expiry = tokenExpiry;
    if (token != null)
    {
      Matcher m = SAS_EXPIRY.matcher(token);
      if (m.find())
      {
        try
        {
          expiry = Long.parseLong(m.group(1)) * 1000L;
        }
        catch (NumberFormatException ex)
        {
          log.fine("Unreadable SAS token expiry");
        }
      }
    }
    return expiry - EXPIRY_MARGIN_MILLIS <= System.currentTimeMillis();
  }

  private boolean isProvisioned()
  {
    return getRegistrationState().getOrdinal() == BSystemRegistrationState.REGISTERED;
  }

//endregion Authentication

//region Key store

  /**
   * The system's key pair: in the hardware security module when the platform has one, otherwise an
   * EC (P-256) key pair under {@link #getKeyAlias()} in the station key store, made on first use.
   */
  protected synchronized IKeyStoreHelper getKeyStoreHelper()
    throws Exception
  {
    if (keyStoreHelper != null) return keyStoreHelper;

    Optional<KeyStore> hsmKeyStore = HsmSignatureKeyStoreHelper.getHsmKeyStore(new HsmManager(), () ->
    {
      try
      {
        return KeyStore.getInstance(HsmSignatureKeyStoreHelper.HSM_NAME);
      }
      catch (KeyStoreException ex)
      {
        throw new IllegalStateException(ex);
      }
    });
    if (hsmKeyStore.isPresent())
    {
      keyStoreHelper = new HsmSignatureKeyStoreHelper(hsmKeyStore.get(), () -> makeSignature(ECDSA_SHA256_HSM_ALGORITHM));
      setKeyStoreType(BKeyStoreType.Hsm);
    }
    else
    {
      keyStoreHelper = new SignatureKeyStoreHelper(CertManagerFactory.getInstance().getKeyStore(), getKeyAlias(),
                                                   ECDSA_SHA256_ALGORITHM, new EcdsaKeyPairGeneratorSupplier(),
                                                   () -> makeSignature(ECDSA_SHA256_ALGORITHM));
      setKeyStoreType(BKeyStoreType.User);
    }
    return keyStoreHelper;
  }

  /**
   * The alias of the system's key pair and its self-signed certificate in the station key store.
   */
  public String getKeyAlias()
  {
    return KEY_PREFIX + getAuthenticatorId();
  }

  /**
   * The alias of the certificate that presents the system's key for TLS client authentication;
   * null when the key is in the hardware security module.
   */
  private String getCertAlias()
    throws Exception
  {
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<IKeyStoreHelper>)this::getKeyStoreHelper);
    }
    catch (PrivilegedActionException ex)
    {
      throw ex.getException();
    }
    return getKeyStoreType().getOrdinal() == BKeyStoreType.USER ? getKeyAlias() : null;
  }

  private static Signature makeSignature(String algorithm)
  {
    try
    {
      return Signature.getInstance(algorithm);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

//endregion Key store

//region Auxiliary Methods

  private CompletableFuture<IMessageResponse> send(IMessage msg)
  {
    try
    {
      if (messagingChannel == null) throw new IllegalStateException("no messaging channel");
      return AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>)() ->
        messagingChannel.sendAsync("HTTP", msg));
    }
    catch (Exception ex)
    {
      CompletableFuture<IMessageResponse> failed = new CompletableFuture<>();
      failed.completeExceptionally(ex);
      return failed;
    }
  }

  private URL makeUrl(String path)
    throws MalformedURLException
  {
    return new URL("https://" + getRegistrationHost() + path);
  }

  /**
   * A new correlation id per request, as the registration requests send.
   */
  private static Map<String, Object> makeHeaders()
  {
    String correlationId = UUID.randomUUID().toString();
    log.config(() -> "Sending RPK request with correlation " + correlationId);
    Map<String, Object> headers = new HashMap<>();
    headers.put("x-activity-id", correlationId);
    return headers;
  }

  private static int getRetryAfter(Map<String, List<String>> headers)
  {
    List<String> values = headers == null ? null : headers.get(RETRY_AFTER);
    if (values != null && !values.isEmpty())
    {
      try
      {
        return Math.max(1, Integer.parseInt(values.get(0).trim()));
      }
      catch (NumberFormatException ex)
      {
        log.log(Level.INFO, "unable to parse retry after value, using default", log.isLoggable(Level.FINE) ? ex : null);
      }
    }
    return DEFAULT_RETRY_SECONDS;
  }

  // A client error other than a timeout or too many requests means the registration is not known.
  private static boolean isRejection(int statusCode)
  {
    return statusCode >= 400 && statusCode < 500 && statusCode != 408 && statusCode != 429;
  }

  private static Throwable unwrap(Throwable err)
  {
    while ((err instanceof CompletionException || err instanceof ExecutionException) && err.getCause() != null)
    {
      err = err.getCause();
    }
    return err;
  }

//endregion Auxiliary Methods

//region Fields

  private volatile Map<String, ConnectionInfo> cachedConnectionInfoMap = Collections.emptyMap();
  private volatile long tokenExpiry;
  private CompletableFuture<Void> authFuture;
  private final Object authLock = new Object();
  private IKeyStoreHelper keyStoreHelper;
  private ScheduledExecutorService executor;
  private BMessagingChannel messagingChannel;

  private static final Logger log = Logger.getLogger("cloudLink.auth.rpk");

  private static final String CHALLENGE_PATH = "/api/v1/forge-adapter/device/challenge";
  private static final String RESPONSE_PATH = "/api/v1/forge-adapter/device/response";
  private static final String CONNECTIONS_PATH = "/api/v2/systems/connections";

  private static final String SYSTEM_ID = "systemId";
  private static final String SYSTEM_GUID = "systemGuid";
  private static final String CHALLENGE = "challenge";
  private static final String SIGNATURE = "signature";
  private static final String ALGORITHM = "algorithm";
  private static final String ACCESS_TOKEN = "access_token";
  private static final String EXPIRES_IN = "expires_in";

  // "se" of a SAS token "SharedAccessSignature sr=...&sig=...&se=1700000000": its expiry in epoch seconds.
  private static final Pattern SAS_EXPIRY = Pattern.compile("(?:^|[\\s&])se=(\\d+)(?:&|$)");
  private static final long EXPIRY_MARGIN_MILLIS = TimeUnit.MINUTES.toMillis(5);
  private static final int DEFAULT_TOKEN_SECONDS = 3600;
  private static final int DEFAULT_RETRY_SECONDS = 18;
  private static final int CONNECTION_INFO_TIMEOUT_SECONDS = 30;

  private static final String AUTH_DEV_CONFIGURER = "cloudLinkInternal:AuthDevConfigurer";
  private static final String MAKE_HOST_ID = "makeHostId";

  private static final String NOT_OPERATIONAL = "Authenticator is not operational";
  private static final String NO_HOST = "No registration host set";
  private static final String NO_OWNERSHIP_CODE = "No system ownership code set";
  private static final String KEY_ERROR = "Unable to load or create the system key pair";
  private static final String REGISTRATION_ERROR = "Registration failed";
  private static final String REGISTRATION_REJECTED = "Registration rejected by the cloud service";
  private static final String AUTHENTICATION_ERROR = "Authentication failed";

//endregion Fields

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRpkAuthenticator.class);

//endregion Type

}
