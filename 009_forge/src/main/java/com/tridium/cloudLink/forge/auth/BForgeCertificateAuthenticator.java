/*
 * Registers the station with the Forge cloud service and keeps a client certificate for it in the
 * platform key store under the alias "Forge_" plus the system GUID. doStartRegistration sends a
 * bootstrap request, and checkRegistered then polls until a device GUID and an access token come
 * back. makeCSR then sends a signing request and stores the returned chain, followed either by a
 * connection-info fetch through getTokens or by Azure DPS registration through registerCert and
 * checkRegistrationResult. Every request goes through the messaging channel found by
 * registerTransport, and every poll or retry is scheduled on the executor made in serviceStarted,
 * so both must exist before registration starts. checkCertExpiration runs daily and renews a
 * certificate nearing expiry through checkOcsp and rollCert, raising or clearing an offnormal
 * alarm; getConnectionInfo hands out per-id host, user and SAS token values from a cache refreshed
 * when a token's se time has passed.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.auth.BClientAuthenticatorsFolder;
import com.tridium.cloudLink.auth.FederatedIdentityOcspRequest;
import com.tridium.cloudLink.auth.RsaKeyPairGeneratorSupplier;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.HttpStatusException;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.util.BICachingCertificateConsumer;
import com.tridium.cloudLink.util.BIDevConfigurer;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.util.CompUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

/**
 * Each slot declared in these annotations is mirrored by a static Property, Action or Topic field
 * below, with the same flag values passed to newProperty, newAction and newTopic.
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
    name = "authenticatorId",
    type = "BString",
    defaultValue = "BString.make(AUTH_PLATFORM_TYPE_CERT)",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "alarmSourceInfo",
    type = "BAlarmSourceInfo",
    defaultValue = "initAlarmSourceInfo()"
  ),
  @NiagaraProperty(
    name = "registrationKey",
    type = "String",
    defaultValue = "",
    flags = 3
  ),
  @NiagaraProperty(
    name = "deviceCode",
    type = "String",
    defaultValue = "",
    flags = 7
  ),
  @NiagaraProperty(
    name = "codeExpiration",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = 3
  ),
  @NiagaraProperty(
    name = "registrationHost",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "assignedHub",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "dpsEndpoint",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "dpsScope",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "statusMessage",
    type = "String",
    defaultValue = "",
    flags = 259
  ),
  @NiagaraProperty(
    name = "certRenewalDays",
    type = "BInteger",
    defaultValue = "BInteger.make(90)",
    flags = 5,
    facets = {@Facet(name = "BFacets.MIN", value="15"), @Facet(name="BFacets.MAX", value="330")}
  )
})

@NiagaraActions({
  @NiagaraAction(
    name = "startRegistration",
    flags = 257
  ),
  @NiagaraAction(
    name = "ackAlarm",
    parameterType = "BAlarmRecord",
    defaultValue = "new BAlarmRecord()",
    returnType = "BBoolean",
    flags = 4
  )
})

@NiagaraTopic(
  name = "certificateUpdate",
  eventType = "BString",
  flags = 4
)

/**
 * The Forge Certificate Authenticator registers the device with the Forge cloud service
 * and obtains a client certificate for it, which is kept in the key store and renewed
 * before it expires.
 */
public class BForgeCertificateAuthenticator
       extends BAbstractForgeAuthenticator
       implements BIAlarmSource
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  public static final Property registrationState = newProperty(257, BSystemRegistrationState.DEFAULT, null);
  // Overrides the inherited authenticatorId slot with a fixed default string.
  public static final Property authenticatorId = newProperty(1, BString.make("ForgeCertAuthenticator"), null);
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  // registrationKey, deviceCode and codeExpiration are filled from a successful bootstrap
  // response; codeExpiration also bounds the retry window in makeCSR and rollCert and picks the
  // expired message in checkRegistered.
  public static final Property registrationKey = newProperty(3, "", null);
  public static final Property deviceCode = newProperty(7, "", null);
  public static final Property codeExpiration = newProperty(3, BAbsTime.DEFAULT, null);
  // Base host for every Forge request (bootstrap, token poll, CSR, renewal, connections) and the
  // fallback hostName in getConnectionInfo.
  public static final Property registrationHost = newProperty(5, BString.DEFAULT, null);
  // Set only when a DPS registration check succeeds.
  public static final Property assignedHub = newProperty(5, BString.DEFAULT, null);
  // dpsEndpoint and dpsScope come from the CSR response; an empty scope later tells rollCert to
  // skip DPS re-registration.
  public static final Property dpsEndpoint = newProperty(5, BString.DEFAULT, null);
  public static final Property dpsScope = newProperty(5, BString.DEFAULT, null);
  // Holds lexicon text for the last user-facing problem and is cleared when a new registration
  // starts.
  public static final Property statusMessage = newProperty(259, "", null);
  // Renewal window in days used by checkCertExpiration, defaulting to 90 and limited by facets to
  // 15 through 330.
  public static final Property certRenewalDays = newProperty(5, ((BInteger) BInteger.make(90).as(BInteger.class)).getInt(), BFacets.make(BFacets.make("min", 15), BFacets.make("max", 330)));
  // Runs doStartRegistration as its handler; flags match the annotation.
  public static final Action startRegistration = newAction(257, null);
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  // Carries the certificate alias as a string; serviceStarted links it to each caching certificate
  // consumer.
  public static final Topic certificateUpdate = newTopic(4, null);

////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////
  public BSystemRegistrationState getRegistrationState() { return (BSystemRegistrationState)get(registrationState); }
  public void setRegistrationState(BSystemRegistrationState v) { set(registrationState, v, null); }
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }
  public String getRegistrationKey() { return getString(registrationKey); }
  public void setRegistrationKey(String v) { setString(registrationKey, v, null); }
  public String getDeviceCode() { return getString(deviceCode); }
  public void setDeviceCode(String v) { setString(deviceCode, v, null); }
  public BAbsTime getCodeExpiration() { return (BAbsTime)get(codeExpiration); }
  public void setCodeExpiration(BAbsTime v) { set(codeExpiration, v, null); }
  public String getRegistrationHost() { return getString(registrationHost); }
  public void setRegistrationHost(String v) { setString(registrationHost, v, null); }
  public String getAssignedHub() { return getString(assignedHub); }
  public void setAssignedHub(String v) { setString(assignedHub, v, null); }
  public String getDpsEndpoint() { return getString(dpsEndpoint); }
  public void setDpsEndpoint(String v) { setString(dpsEndpoint, v, null); }
  public String getDpsScope() { return getString(dpsScope); }
  public void setDpsScope(String v) { setString(dpsScope, v, null); }
  public String getStatusMessage() { return getString(statusMessage); }
  public void setStatusMessage(String v) { setString(statusMessage, v, null); }
  public int getCertRenewalDays() { return getInt(certRenewalDays); }
  public void setCertRenewalDays(int v) { setInt(certRenewalDays, v, null); }

  // Goes through the action slot, so doStartRegistration runs as the handler.
  public void startRegistration() { invoke(startRegistration, null, null); }
  
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }

  // Fired with "Forge_" plus the GUID whenever a new or renewed certificate is ready to use.
  public void fireCertificateUpdate(BString event) { fire(certificateUpdate, event, null); }

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
          public static final Type TYPE = Sys.loadType(BForgeCertificateAuthenticator.class);
  // Connection info per id, replaced as a whole by getTokens and read by getConnectionInfo on
  // other threads; volatile so readers see the newest map. It starts empty, which
  // getConnectionInfo treats as a reason to fetch.
  private volatile Map<String,ConnectionInfo> cachedConnectionInfoMap = Collections.emptyMap();
  // Single-thread scheduler for polls, retries and the daily expiry check; created in
  // serviceStarted and shut down in serviceStopped, so scheduled tasks run one at a time.
  private   ScheduledExecutorService          executor;
  // Channel every HTTP request in this class is sent through; it stays null when the connection
  // service has no channel named Messaging.
  private   BMessagingChannel                 messagingChannel;
  // True from the moment a device GUID is accepted until provisioning ends in success or a final
  // failure; while true, getConnectionInfo returns an empty map.
  private   boolean                           registering;
  // Lock for the check-and-store of the system GUID in checkRegistered.
  private   final Object                      syncObj              = new Object();
  // Created in serviceStarted; raises, clears and acknowledges the certificate expiry alarm.
  private   AlarmSupport                      alarmSupport;
  private   static final Lexicon                       lex          = Lexicon.make(BForgeCertificateAuthenticator.class);
  private   static final Logger                        log          = Logger.getLogger("cloudLink.auth.forge");
  // One day serves both as the period between expiry checks and as the window inside which a
  // failed renewal raises the alarm.
  private   static final int                           CERT_EXPIRATION_CHECK_DAYS = 1;
  // Empty password used for the private key entry written to the key store.
  private   static final char[]                        EMPTY_CHARS               = new char[0];
  // Seconds taken off a SAS token's se value before comparing it with now, read once from the
  // system property and defaulting to one hour (3600 s), so a token counts as expired that much
  // early.
  private static final long jwtExpirationClockSkew = Long.getLong("niagara.cloud.jwt.expiration.skew", BRelTime.HOUR.getSeconds());
  private static final String SAS_KEY_SE = "se";
  // Matches key=value pairs separated by '&'; in "SharedAccessSignature sr=a&sig=b&se=100" it
  // finds sr→a, sig→b and se→100, since the space before sr is not a word character.
  private static final Pattern SAS_PATTERN = Pattern.compile("(\\w+)=([^&]+)(?:&|$)");
  private static final String SAS_TOKEN_PREFIX = "SharedAccessSignature";
  // Type name of a sibling BIDevConfigurer and the request key passed to it when a host id must be
  // made.
  private static final String                          AUTH_DEV_CONFIGURER          = "cloudLinkInternal:AuthDevConfigurer";
  private static final String                          MAKE_HOST_ID                 = "makeHostId";

//region Service Lifecycle

  @Override
  public void serviceStarted()
  throws Exception
  {
    // Skip startup when the connection service is missing or has a fatal fault
    if (getConnectionService().map(c->c.isFatalFault()).orElse(true)) return;

    super.serviceStarted();
    
    // alarmSupport must exist before checkCertExpiration or doAckAlarm run.
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());
    // Created before the ready callback is registered, since that callback schedules the first
    // expiry check on it.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor("federatedIdentityAuth", 2L, TimeUnit.MINUTES);
    getConnectionService().ifPresent(ccs->
    {
      // Deferred until the connection service reports ready: the first expiry check runs one
      // minute later and then reschedules itself daily.
      ccs.registerForConnectionServiceReady(()->
      {
        executor.schedule(this::checkCertExpiration, 1L, TimeUnit.MINUTES);
        for (BICachingCertificateConsumer consumer : CompUtil.getDescendants(ccs, BICachingCertificateConsumer.class))
        {
          // Only components can be linked to the topic; other consumers receive no update.
          if (consumer instanceof BComponent)
            ((BComponent) consumer).linkTo(this, certificateUpdate, consumer.getCertificateUpdateAction());
        }
      });
    });
    // Sets messagingChannel, which registration, token and renewal requests all dereference.
    registerTransport();
  }

  @Override
  public void serviceStopped()
  throws Exception
  {
    super.serviceStopped();
    // Cancels pending polls, retries and the next expiry check; executor is null when start was
    // skipped.
    if (executor != null) executor.shutdownNow();
  }

//endregion

//region Message handler support

  @Override
  public final void addMessageHandlerProperties(BAbstractTransport transport,
                                                String audience,
                                                Map<String,Object> encoderProps)
  {
    // A disabled authenticator adds nothing, so the encoder gets no cert-alias.
    if (!isOperational())
    {
      log.info("Cannot supply certificate to message handler because authenticator is disabled");
      return;
    }

    SecurityManager sm = System.getSecurityManager();
    // Without a security manager the method returns before adding the alias.
    if (sm == null)
    {
      log.finest("addMessageHandlerProperties called with no security manager");
      return;
    }
    // checkPermission throws SecurityException when the caller lacks the permission, so the alias
    // is added only for permitted callers.
    sm.checkPermission(new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION"));
    // The alias is null when no unexpired certificate exists.
    encoderProps.put("cert-alias", this.getCertAlias());
  }

//endregion

//region Connection info

  @Override
  public final Map<String, IValueWrapper<?>> getConnectionInfo(String id)
  {
    // Each early exit returns an empty map, never the fallback values built at the end.
    if (!isOperational())
    {
      log.finest("getConnectionInfo called while authenticator is not operational");
      return Collections.emptyMap();
    }

    SecurityManager sm = System.getSecurityManager();
    if (sm == null)
    {
      log.finest("getConnectionInfo called with no security manager");
      return Collections.emptyMap();
    }
    // Throws SecurityException for callers without the permission.
    sm.checkPermission(new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION"));

    String alias = this.getCertAlias();
    // No unexpired certificate, or provisioning in progress: empty map.
    if ((alias == null) || registering)
    {
      log.finest("getConnectionInfo called while authenticator is not authenticated");
      return Collections.emptyMap();
    }

    Map<String, IValueWrapper<?>> connectionMap = new HashMap<>();
    ConnectionInfo info = null;
    try
    {
      //check to see if a SAS token is cached and is not expired
      if (!cachedConnectionInfoMap.isEmpty())
      {
        info = cachedConnectionInfoMap.get(id);
        //Check the expiration on the SAS token
        if (info != null)
        {
          BPassword password = info.getPassword();
          // The password value is read privileged; a null password yields null, which
          // isSasTokenExpired treats as expired.
          String passwordValue = AccessController.doPrivileged((PrivilegedAction<String>) () -> password == null ? null : password.getValue());
          if (isSasTokenExpired(passwordValue))
          {
            //Get a new token and update the Cache
            getTokens().get(30, TimeUnit.SECONDS);
            info = cachedConnectionInfoMap.get(id);
          }
        }
      }
      else
      {
        //No cached information so get new tokens
        getTokens().get(30, TimeUnit.SECONDS);
        info = cachedConnectionInfoMap.get(id);
      }
    }
    catch (InterruptedException | ExecutionException | TimeoutException ex)
    {
      log.log(Level.INFO,"error updating connection info",log.isLoggable(Level.FINE)?ex:null);
    }

    if (info != null)
    {
      // A cached entry supplies the hub path, user name and SAS password.
      connectionMap.put("hostName", new StringWrapper(info.getPath()));
      connectionMap.put("id", new StringWrapper(info.getUserName()));
      connectionMap.put("token", new PasswordWrapper(info.getPassword()));
    }
    else
    {
      // Fallback: registration host, system GUID and the certificate alias as the token value,
      // wrapped as a plain string.
      connectionMap.put("hostName", new StringWrapper(this.getRegistrationHost()));
      connectionMap.put("id", new StringWrapper(this.getSystemGuid()));
      connectionMap.put("token", new StringWrapper(this.getCertAlias()));
    }
    return connectionMap;
  }

  public Map<String,Object> getPlatformProperties()
  {
    Map<String,Object> props = new HashMap<>();
    // Identity values the platform side reads: system GUID, type and id.
    props.put("systemGuid",this.getSystemGuid());
    props.put("systemType",getSystemType());
    props.put("systemId",getSystemId());
    return props;
  }

  public boolean canAuthenticate()
  {
    // Needs an unexpired certificate in the key store, as getCertAlias returns null otherwise.
    return isOperational() && (getCertAlias() != null);
  }

  public boolean isRegistered()
  {
    return getRegistrationState().isRegistered();
  }

  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

//endregion

//region BIAlarmSource implementation

  /**
   * Action called to acknowledge an alarm.  Passes the call onto the alarm support of this authenticator.
   *
   * @param alarmRecord {@link BAlarmRecord} that is being acknowledged.
   * @return {@code true} if the alarm was successfully acknowledged, {@code false} otherwise.
   */
  public BBoolean doAckAlarm(BAlarmRecord alarmRecord)
  {
    try
    {
      boolean ack = alarmSupport.ackAlarm(alarmRecord);
      if (ack)
        setStatus(BStatus.make(getStatus(), 0x80, false));

      return BBoolean.make(ack);
    }
    catch (Exception ex)
    {
      // Any exception from the alarm support turns into FALSE.
      log.log(Level.WARNING, "Cannot process alarm ack:" + ex.getMessage(),log.isLoggable(Level.FINE)?ex:null);
    }
    return BBoolean.FALSE;
  }

//endregion

//region Registration

  public final void doStartRegistration()
  {
    // Not operational: only a status message, no request.
    if (!isOperational())
    {
      log.warning("Start registration called when Authenticator is not operational");
      setStatusMessage(lex.get("fca.notOperational"));
      return;
    }
    // An unexpired certificate already exists, so nothing is sent and the status message is left
    // as it was.
    if (getCertAlias() != null)
    {
      log.info("Start registration called when already registered");
      return;
    }
    setStatusMessage("");
    String hostId = getSystemId();
    // With no system id set, the first sibling dev configurer of the named type is asked for one,
    // else the platform host id is used; the value is stored so later requests and the CSR reuse
    // it.
    if (hostId.isEmpty())
    {
      hostId = Arrays.stream(getParent().as(BClientAuthenticatorsFolder.class)
                                        .getChildren(BIDevConfigurer.class))
                     .filter(biDevConfigurer -> AUTH_DEV_CONFIGURER.equals(biDevConfigurer.getType().toString()))
                     .findFirst()
                     .map(biDevConfigurer -> String.valueOf(biDevConfigurer.configure(this, MAKE_HOST_ID)))
                     .orElse(Sys.getHostId());
      setSystemId(hostId);
    }
    ForgeBootstrapDeviceAuthRequest request = new ForgeBootstrapDeviceAuthRequest(getRegistrationHost(), getSystemType());
    // Sent privileged through the messaging channel, which must be set by registerTransport.
    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) ()-> messagingChannel.sendAsync("HTTP", request.toMessage(true)));

    reqFuture.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        log.log(Level.SEVERE, "Error in Forge bootstrap device authentication: " + err.getMessage(),log.isLoggable(Level.FINE)?err:null);
        // A transport error shows the general message and is not retried; registration must be
        // started again.
        setStatusMessage(getInitError(err));
        return;
      }
      ForgeBootstrapDeviceAuthResponse response = new ForgeBootstrapDeviceAuthResponse((HttpResponseMessage) resp);
      if (response.isSuccessful())
      {
        log.config("received successful bootstrap registration response");
        setDeviceCode(response.getDeviceCode());
        setRegistrationKey(response.getRegistrationKey());
        setCodeExpiration(response.getExpirationTime());
        // Poll delay in seconds is 18 unless a numeric retry-after header is present, e.g.
        // "retry-after: 5" polls after 5 s; a value that is not an integer is logged and 18 is
        // kept.
        int delay = 18;
        List<String> values = ((HttpResponseMessage) resp).getHeaders().get("retry-after");
        if ((values != null) && !values.isEmpty())
        {
          try
          {
            delay = Integer.parseInt(values.get(0));
          }
          catch (NumberFormatException ex)
          {
            log.log(Level.INFO, "unable to parse retry after value, using default",log.isLoggable(Level.FINE)?ex:null);
          }
        }
        executor.schedule(this::checkRegistered, delay, TimeUnit.SECONDS);
      }
      else
      {
        // An unsuccessful bootstrap is only logged: no status message and no poll.
        log.severe("bootstrap registration response missing device code");
      }
    });
  }

  protected void checkRegistered()
  {
    // Stops polling once a GUID exists, e.g. after an earlier poll already succeeded.
    if (!getSystemGuid().isEmpty())
    {
      log.config("System Guid already set, aborting");
      return;
    }
    ForgeDeviceAuthTokenRequest request = new ForgeDeviceAuthTokenRequest(getRegistrationHost(), getSystemType(),
                                                                          getDeviceCode());
    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) ()-> messagingChannel.sendAsync("HTTP", request.toMessage(true)));

    reqFuture.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        // Any error after the code expiry, or a 410 status before it, shows the expired message;
        // other errors are only logged. No branch reschedules, so polling ends on any error.
        if (BAbsTime.now().isAfter(getCodeExpiration()))
        {
          log.log(Level.INFO,"Registration key expired before device registered",log.isLoggable(Level.FINE)?err:null);
          setStatusMessage(lex.get("fca.expired"));
        }
        else if ((err instanceof HttpStatusException) && (((HttpStatusException) err).getStatusCode() == 410))
        {
          log.log(Level.INFO,"Registration key expired before device registered",log.isLoggable(Level.FINE)?err:null);
          setStatusMessage(lex.get("fca.expired"));
        }
        else
        {
          log.log(Level.SEVERE, "Error in Forge certificate authentication get system guid",log.isLoggable(Level.FINE)?err:null);
        }
        return;
      }
      ForgeDeviceAuthTokenResponse response = new ForgeDeviceAuthTokenResponse((HttpResponseMessage) resp);
      if (response.isSuccessful())
      {
        log.config("received device UUID");
        synchronized (syncObj)
        {
          // Under syncObj, concurrent poll callbacks cannot both store a GUID. The check skips
          // when the system GUID already equals the returned device GUID.
          if (!getSystemGuid().isEmpty() && getSystemGuid().equals(response.getDeviceGuid()))
          {
            log.info("System Guid already set, aborting");
            return;
          }
          setSystemGuid(response.getDeviceGuid());
        }
        // State and flag are set before makeCSR so getConnectionInfo returns empty during
        // provisioning.
        setRegistrationState(BSystemRegistrationState.needsProvisioning);
        registering = true;
        makeCSR(response.getAccessToken());
      }
      else
      {
        // Not yet approved: poll again using the same retry-after rule as doStartRegistration.
        int delay = 18;
        List<String> values = ((HttpResponseMessage) resp).getHeaders().get("retry-after");
        if ((values != null) && !values.isEmpty())
        {
          try
          {
            delay = Integer.parseInt(values.get(0));
          }
          catch (NumberFormatException ex)
          {
            log.log(Level.INFO, "unable to parse retry after value, using default",log.isLoggable(Level.FINE)?ex:null);
          }
        }
        executor.schedule(this::checkRegistered, delay, TimeUnit.SECONDS);
      }
    });
  }

  protected void makeCSR(String accessToken)
  {
    // A fresh key pair is made on every attempt, including each retry, and the alias comes from
    // the GUID stored in checkRegistered.
    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();
    String alias = "Forge_" + getSystemGuid();

    ForgeCsrRequest request;
    try
    {
      // A 120-month self-signed certificate carries the key and subject into the CSR.
      NX509CertificateEntry cert = makeX509Certificate(keyPair, alias, 120);
      request = new ForgeCsrRequest(getRegistrationHost(), getSystemGuid(), accessToken, CertUtils.generateCSR(cert),
                                    getSystemType(), getSystemId());
    }
    catch (Exception ex)
    {
      // A failure while building the request ends provisioning without retry, leaving the GUID and
      // the needsProvisioning state as they were.
      setStatusMessage(lex.get("fca.makeCsrError"));
      log.log(Level.SEVERE, "unable to generate certificate",log.isLoggable(Level.FINE)?ex:null);
      registering = false;
      return;
    }

    IMessage msg = request.toMessage(true);
    if (msg == null)
    {
      // A null message also ends provisioning without retry.
      setStatusMessage(lex.get("fca.sendCsrError"));
      log.severe("unable to generate CSR message");
      registering = false;
      return;
    }

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) ()-> messagingChannel.sendAsync("HTTP", msg));

    reqFuture.whenComplete((resp, err) ->
    {
      // Check for success
      if (err != null)
      {
        // Retries run every minute with the same access token while now is earlier than the code
        // expiry minus one minute; e.g. with expiry at T, a failure at T−30 s is final. A final
        // failure resets to unregistered and clears the GUID so registration can start over.
        if (getCodeExpiration().subtract(BRelTime.MINUTE).isAfter(BAbsTime.now()))
        {
          log.log(Level.INFO, "Error requesting Forge CSR, retrying",log.isLoggable(Level.FINE)?err:null);
          setStatusMessage(lex.get("fca.makeCsrErrorRetry"));
          executor.schedule(() -> makeCSR(accessToken), 1L, TimeUnit.MINUTES);
        }
        else
        {
          log.log(Level.SEVERE, "Error in Forge CSR, station will need to be re-registered",log.isLoggable(Level.FINE)?err:null);
          setStatusMessage(getInitError(err));
          setRegistrationState(BSystemRegistrationState.unregistered);
          setSystemGuid("");
          registering = false;
        }
        return;
      }

      // Build new cert
      try
      {
        ForgeCsrResponse response = new ForgeCsrResponse((HttpResponseMessage) resp);
        if (response.isSuccessful())
        {
          // Save certificate to keystores
          X509Certificate[] certChain = response.getCertChain();
          // The last chain element goes into the user trust store under the fixed alias
          // ForgeDeviceCA; the whole chain with the new private key goes under Forge_<GUID>, so
          // getCertAlias returns non-null once saved.
          ITrustStore userTrustStore = CertManagerFactory.getInstance().getUserTrustStore();
          userTrustStore.setCertificateEntry("ForgeDeviceCA", certChain[certChain.length - 1]);
          userTrustStore.save();
          IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
          userKeyStore.setKeyEntry(alias, keyPair.getPrivate(), EMPTY_CHARS, certChain);
          userKeyStore.save();
          setDpsEndpoint(response.getDpsEndpoint());
          setDpsScope(response.getDpsScope());
          if (!response.getSystemConnectionPath().isEmpty()) // direct authentication not by Azure DPS
          {
            // The error of the token fetch is not examined: the state becomes registered and the
            // alias is fired either way.
            getTokens().whenComplete((res, error) ->
            {
              // done
              setRegistrationState(BSystemRegistrationState.registered);
              registering = false;
              fireCertificateUpdate(BString.make("Forge_" + getSystemGuid()));
            });
          }
          else if (!response.getDpsScope().isEmpty())
          {
            // DPS path: a new future that only checkRegistrationResult completes.
            registerCert(new CompletableFuture<>());
          }
          else
          {
            // Neither path: marked registered, but no certificate update is fired.
            log.warning("CSR response did not include DPS or Connection Info data.");
            setRegistrationState(BSystemRegistrationState.registered);
            registering = false;
          }
        }
        else if (getCodeExpiration().subtract(BRelTime.MINUTE).isAfter(BAbsTime.now()))
        {
          log.info("Forge CSR response did not contain certificate, retrying");
          executor.schedule(() -> makeCSR(accessToken), 1L, TimeUnit.MINUTES);
        }
        else
        {
          setStatusMessage(lex.get("fca.csrResponseError"));
          log.severe("Forge CSR response did not contain certificate, station will need to be re-registered");
          setRegistrationState(BSystemRegistrationState.unregistered);
          setSystemGuid("");
          registering = false;
        }
      }
      catch (Exception ex1)
      {
        // Exceptions while processing the response follow the same window as transport errors.
        if (getCodeExpiration().subtract(BRelTime.MINUTE).isAfter(BAbsTime.now()))
        {
          log.log(Level.INFO, "Error requesting Forge CSR, retrying",log.isLoggable(Level.FINE)?ex1:null);
          setStatusMessage(lex.get("fca.makeCsrErrorRetry"));
          executor.schedule(() -> makeCSR(accessToken), 1L, TimeUnit.MINUTES);
        }
        else
        {
          setStatusMessage(lex.get("fca.csrResponseError"));
          log.log(Level.SEVERE, "Error processing Forge CSR response",log.isLoggable(Level.FINE)?ex1:null);
          setRegistrationState(BSystemRegistrationState.unregistered);
          setSystemGuid("");
          registering = false;
        }
      }
    });
  }

  protected void registerCert(CompletableFuture<Void> renewFuture)
  {
    // Registration id is the alias Forge_<GUID>. Transport errors and unsuccessful responses retry
    // every minute without a limit; success polls the operation after the server's retry-after
    // seconds.
    AzureDpsRegisterCertRequest request = new AzureDpsRegisterCertRequest(getDpsEndpoint(), "Forge_" + getSystemGuid(),
                                                                          getDpsScope(), getSystemGuid());
    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) ()-> messagingChannel.sendAsync("HTTP", request.toMessage(true)));

    reqFuture.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        log.log(Level.WARNING, "Error registering certificate with Azure IoT DPS, retrying",log.isLoggable(Level.FINE)?err:null);
        executor.schedule(() -> registerCert(renewFuture), 1L, TimeUnit.MINUTES);
        return;
      }
      AzureDpsRegisterCertResponse response = new AzureDpsRegisterCertResponse((HttpResponseMessage) resp);
      if (response.isSuccessful())
      {
        executor.schedule(() -> checkRegistrationResult(response.getOperationId(),renewFuture),response.getRetryAfter(),
                          TimeUnit.SECONDS);
      }
      else
      {
        log.severe("Error registering certificate with Azure IoT DPS, retrying");
        executor.schedule(() -> registerCert(renewFuture), 1L, TimeUnit.MINUTES);
      }
    });
  }

  protected void checkRegistrationResult(String operationId,CompletableFuture<Void> renewFuture)
  {
    // Polls every 30 s until a successful response; success records the hub, marks registered,
    // clears registering, completes renewFuture and fires the alias to consumers.
    AzureDpsCheckRegistrationRequest request = new AzureDpsCheckRegistrationRequest(getDpsEndpoint(),
                                                                                    "Forge_" + getSystemGuid(),
                                                                                    getDpsScope(), getSystemGuid(),
                                                                                    operationId);
    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) ()-> messagingChannel.sendAsync("HTTP", request.toMessage(true)));

    reqFuture.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        log.log(Level.SEVERE, "Error checking registration status with Azure IoT DPS, retrying",log.isLoggable(Level.FINE)?err:null);
        executor.schedule(() -> checkRegistrationResult(operationId,renewFuture),
                          30, TimeUnit.SECONDS);
        return;
      }
      AzureDpsCheckRegistrationResponse response = new AzureDpsCheckRegistrationResponse((HttpResponseMessage) resp);
      if (response.isSuccessful())
      {
        setAssignedHub(response.getAssignedHub());
        setRegistrationState(BSystemRegistrationState.registered);
        registering = false;
        renewFuture.complete(null);
        fireCertificateUpdate(BString.make("Forge_" + getSystemGuid()));
      }
      else
      {
        log.severe("Error getting Azure IoT DPS registration status, retrying");
        executor.schedule(() -> checkRegistrationResult(operationId,renewFuture), 30, TimeUnit.SECONDS);
      }
    });
  }

  protected CompletableFuture<Void> getTokens()
  {
    // Requests the connections for the certificate alias. The returned future completes normally
    // after the cache is replaced, and exceptionally on a transport error or unsuccessful
    // response, leaving the old cache in place.
    ForgeSystemConnectionsRequest request = new ForgeSystemConnectionsRequest(getRegistrationHost(),
                                                                              "Forge_" + getSystemGuid());
    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) ()-> messagingChannel.sendAsync("HTTP", request.toMessage(true)));

    final CompletableFuture<Void> responseFuture = new CompletableFuture<>();
    reqFuture.whenComplete((resp, err) ->
    {
      if (err != null)
      {
        log.log(Level.WARNING, "Error getting connection info",log.isLoggable(Level.FINE)?err:null);
        responseFuture.completeExceptionally(err);
        return;
      }
      ForgeSystemConnectionsResponse response = new ForgeSystemConnectionsResponse((HttpResponseMessage) resp);
      if (response.isSuccessful())
      {
        // The whole map is swapped in one volatile write.
        cachedConnectionInfoMap = response.getConectionsMap();
        responseFuture.complete(null);
      }
      else
      {
        responseFuture.completeExceptionally(new IOException("no connection information returned"));
      }
    });

    return responseFuture;
  }

//endregion

//region Certificate renewal

  protected void checkCertExpiration()
  {
    try
    {
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();

      String alias = "Forge_" + this.getSystemGuid();
      // The key store read runs privileged; an exception lands in the catch below.
      X509Certificate cert = AccessController.doPrivileged((PrivilegedExceptionAction<X509Certificate>) ()-> userKeyStore.getCertificate(alias));

      // No certificate: nothing to check, only the reschedule in finally.
      if (cert != null)
      {
        BAbsTime expiration = BAbsTime.make(cert.getNotAfter().getTime());
        // Renews when notAfter falls before now plus certRenewalDays; with 90 days, a certificate
        // expiring in 60 days is renewed and one expiring in 120 days is not.
        if (expiration.isBefore(BAbsTime.now().add(BRelTime.makeDays(getCertRenewalDays()))))
        {
          // Ensure we will need renewal and not that the cert has been revoked
          checkOcsp().whenComplete((resp,err)->
          {
            // The alarm is raised only when renewal failed, the certificate expires within one day
            // or already has, and status is not already alarm, so it is not raised again while
            // alarm stays set.
            if (err!=null && (expiration.isBefore(BAbsTime.now().add(BRelTime.makeDays(CERT_EXPIRATION_CHECK_DAYS))) && !getStatus().isAlarm())) //Check if cert expired or less than a day
            {
              BFacets alarmData = getAlarmSourceInfo().makeAlarmData(BSourceState.offnormal);
              String msgText =alarmData.gets("msgText","");
              // Appends the localized expiration text and the expiry time to the configured
              // msgText.
              alarmData = BFacets.make(alarmData, "msgText", BString.make(msgText+" \n"+lex.get("fca.cert.expiration")+' '+ expiration.encodeToString()));
              try
              {
                alarmSupport.newOffnormalAlarm(alarmData);
              }
              catch (Exception ex)
              {
                log.log(Level.SEVERE, "Cannot generate off normal alarm for certificate expiration:" + ex.getLocalizedMessage(),log.isLoggable(Level.FINE)?ex:null);
              }

              // The status bits are set even when raising the alarm threw.
              int newStatus = getStatus().getBits();
              newStatus |= 0x88; // alarm and unacked alarm
              setStatus(BStatus.make(newStatus));
            }
            // A successful renewal clears any expiry alarm.
            if (err==null)
            {
              clearCertAlarm();
            }
          });
        }
      }
    }
    catch (Exception ex)
    {
      log.log(Level.SEVERE, "error checking certificate expiration",log.isLoggable(Level.FINE)?ex:null);
      return;
    }
    finally
    {
      // Reschedules one day later on every path, including after the return in catch.
      executor.schedule(this::checkCertExpiration, (long) CERT_EXPIRATION_CHECK_DAYS, TimeUnit.DAYS);
    }
  }

  protected CompletableFuture<Void> checkOcsp()
  {
    final CompletableFuture<Void> renewFuture = new CompletableFuture<>();
    try
    {
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      String alias = "Forge_" + getSystemGuid();
      X509Certificate[] certChain = userKeyStore.getCertificateChain(alias);
      // With fewer than two certificates in the chain the returned future never completes, so
      // checkCertExpiration neither raises nor clears the alarm.
      if ((certChain == null) || (certChain.length <= 1)) return renewFuture;
      // The OCSP request covers the leaf certificate, checked against its issuer.
      FederatedIdentityOcspRequest request = new FederatedIdentityOcspRequest(alias, certChain[0], certChain[1]);
      IMessage msg = request.toMessage(true);
      if (msg != null)
      {
        CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) ()-> messagingChannel.sendAsync("HTTP", msg));

        reqFuture.whenComplete((resp, err) ->
        {
          if (err != null)
          {
            log.info("error from OCSP server");
            renewFuture.completeExceptionally(err);
            return;
          }
          try
          {
            ForgeOcspResponse response = new ForgeOcspResponse((HttpResponseMessage) resp, certChain[1]);
            CertificateStatus certStatus = response.getCertStatus(request.getCertificateID());

            // Revoked: the connection service is disabled and given configFail text, and
            // renewFuture is left uncompleted, so the callback in checkCertExpiration does not
            // run.
            if (certStatus instanceof RevokedStatus)
            {
              log.warning("OCSP server has revoked device certificate for Forge");
              getConnectionService().ifPresent(ccs->{ccs.setEnabled(false);ccs.configFail(lex.get("fca.cert.revoked"));});
            }
            else
            {
              // Any status other than revoked moves on to renewal, which completes the future.
              rollCert(renewFuture);
            }
          }
          catch (Exception ex)
          {
            log.log(Level.INFO, "error processing OCSP response",log.isLoggable(Level.FINE)?ex:null);
            renewFuture.completeExceptionally(ex);
          }
        });
      }
      else
      {
        setStatusMessage(lex.get("fca.sendOcspError"));
        log.info("unable to generate OCSP message");
        renewFuture.completeExceptionally(new IOException("unable to generate OCSP message"));
      }
    }
    catch (Exception ex)
    {
      log.log(Level.INFO, "error preforming OCSP check",log.isLoggable(Level.FINE)?ex:null);
      renewFuture.completeExceptionally(ex);
    }
    return renewFuture;
  }

  protected void rollCert(CompletableFuture<Void> renewFuture)
  {
    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();
    // The same alias is reused, so the key entry is overwritten with the new key; the issuer
    // certificates come from the stored chain and only the leaf is replaced.
    String alias = "Forge_" + getSystemGuid();

    ForgeCsrRenewalRequest request;
    try
    {
      NX509CertificateEntry cert = makeX509Certificate(keyPair, alias, 120);
      request = new ForgeCsrRenewalRequest(getRegistrationHost(), alias, CertUtils.generateCSR(cert));
    }
    catch (Exception ex)
    {
      setStatusMessage(lex.get("fca.makeCsrError"));
      log.log(Level.SEVERE, "unable to generate renewal certificate",log.isLoggable(Level.FINE)?ex:null);
      // A request that cannot be built fails renewFuture without retry.
      registering = false;
      renewFuture.completeExceptionally(ex);
      return;
    }

    IMessage msg = request.toMessage(true);
    if (msg == null)
    {
      setStatusMessage(lex.get("fca.sendCsrError"));
      log.severe("unable to generate renewal CSR message");
      registering = false;
      renewFuture.completeExceptionally(new IOException("unable to generate renewal CSR message"));
      return;
    }

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) ()-> messagingChannel.sendAsync("HTTP", msg));

    reqFuture.whenComplete((resp, err) ->
    {
      // Check for success
      if (err != null)
      {
        // The retry window uses the registration code expiry; once past it, a transport error
        // fails renewFuture, which can lead to the alarm in checkCertExpiration.
        if (getCodeExpiration().subtract(BRelTime.MINUTE).isAfter(BAbsTime.now()))
        {
          log.log(Level.INFO, "Error requesting Forge renewal CSR, retrying",log.isLoggable(Level.FINE)?err:null);
          setStatusMessage(lex.get("fca.makeCsrErrorRetry"));
          executor.schedule(() -> rollCert(renewFuture), 1L, TimeUnit.MINUTES);
        }
        else
        {
          log.log(Level.SEVERE, "Error in Forge renewal CSR",log.isLoggable(Level.FINE)?err:null);
          setStatusMessage(getInitError(err));
          renewFuture.completeExceptionally(err);
        }
        return;
      }

      // Build new cert
      try
      {
        ForgeCsrRenewalResponse response = new ForgeCsrRenewalResponse((HttpResponseMessage) resp);
        if (response.isSuccessful())
        {
          // Save certificate to keystores
          IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
          // The stored chain is read back and index 0 is replaced with the renewed leaf.
          X509Certificate[] certChain = userKeyStore.getCertificateChain(alias);
          certChain[0] = response.getDeviceCert();
          userKeyStore.setKeyEntry(alias, keyPair.getPrivate(), EMPTY_CHARS, certChain);
          userKeyStore.save();
          // An empty DPS scope means registration did not go through DPS, so the renewed
          // certificate can be used at once. Otherwise it must be registered with DPS again.
          if (getDpsScope().isEmpty()) // not Azure DPS, ready to reconnect
          {
            // done
            renewFuture.complete(null);
            fireCertificateUpdate(BString.make("Forge_" + getSystemGuid()));
          }
          else // Requires Azure DPS registration
            registerCert(renewFuture);
        }
        else
        {
          // An unsuccessful response retries every minute without checking the code expiry.
          log.info("Forge CSR response did not contain certificate, retrying");
          executor.schedule(() -> rollCert(renewFuture), 1L, TimeUnit.MINUTES);
        }
      }
      catch (Exception ex)
      {
        // Exceptions while processing the response fail renewFuture without retry.
        setStatusMessage(lex.get("fca.csrResponseError"));
        log.log(Level.WARNING, "Error processing Forge renewal CSR response",log.isLoggable(Level.FINE)?ex:null);
        renewFuture.completeExceptionally(ex);
      }
    });
  }

//endregion

//region Auxiliary Methods

  private void registerTransport()
  {
    // Assigned inside the lambda; stays null when the connection service or its Messaging channel
    // is absent.
    getConnectionService().ifPresent(ccs->messagingChannel = (BMessagingChannel) ccs.getChannel("Messaging"));
    if (messagingChannel == null)
      log.warning("Could not find messaging channel for use by the Forge Certificate Authenticator; will not be able to authenticate!");
  }

  public String getCertAlias()
  {
    return AccessController.doPrivileged((PrivilegedAction<String>) ()->
    {
      try
      {
        IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();

        String alias = "Forge_" + getSystemGuid();
        X509Certificate cert = userKeyStore.getCertificate(alias);
        Date now = Date.from(Instant.now());
        // Returns the alias only for a stored certificate whose notAfter is later than now; an
        // expired certificate gives null, which lets doStartRegistration run again and makes
        // canAuthenticate false.
        if ((cert != null) && cert.getNotAfter().after(now))
        {
          return alias;
        }
        else
        {
          return null;
        }
      }
      catch (Exception ex)
      {
        // Key store errors are logged and give null.
        log.log(Level.WARNING, "error getting Forge cert",log.isLoggable(Level.FINE)?ex:null);
      }
      return null;

    });
  }

  protected NX509CertificateEntry makeX509Certificate(KeyPair keyPair, String alias,
                                                      int months)
  throws Exception
  {
    // Subject and issuer are both CN=<GUID>, since the certificate is self-signed.
    String dn = String.format("CN=%s", getSystemGuid());

    Calendar cal = Calendar.getInstance();
    Date notBefore = cal.getTime();
    // Validity runs from now for the given months; 120 months is ten years.
    cal.add(Calendar.MONTH, months);
    Date notAfter = cal.getTime();

    // CLIENT_CERT marks the key purpose as client authentication.
    NCertificateParameters parameters = new NCertificateParameters(alias, dn, dn, notBefore, notAfter, 0, KeyPurpose.CLIENT_CERT, null, null, null);
    NX509CertificateEntry cert = CertUtils.generateSelfSignedCert(keyPair, parameters);
    return cert;
  }

  private void clearCertAlarm()
  {
    if (getStatus().isAlarm())
    {
      // Clears bit 8 and returns the source to normal; bit 0x80 stays until acknowledged through
      // doAckAlarm.
      setStatus(BStatus.make(getStatus(), 8, false));
      try
      {
        alarmSupport.toNormal(null);
      }
      catch (Exception ex)
      {
        log.log(Level.WARNING, "Cannot clear offnormal alarm for certificate expiration:" + ex.getMessage(),log.isLoggable(Level.FINE)?ex:null);
      }
    }
  }

  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    // Default source name includes the parent's display name; both alarm texts come from the
    // cloudLinkForge lexicon.
    asi.setSourceName(BFormat.make("CloudLink %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(cloudLinkForge:fca.cert.failure)%"));
    asi.setToNormalText(BFormat.make("%lexicon(cloudLinkForge:fca.cert.success)%"));
    return asi;
  }

  /**
   * Checks if the given SAS token is expired.
   *
   * @param token The SAS token to check.
   * @return {@code true} if the token is expired, or if the expiration could not be determined,
   * {@code false} if the token is not yet expired.
   */
  private static boolean isSasTokenExpired(String token)
  {
    try
    {
      // Null, empty or non-SAS tokens count as expired, which forces a refresh.
      if (!isSasToken(token))
      {
        return true;
      }

      final Map<String,String> sasParams = parseSasToken(token);
      final String sasValueSe = sasParams.get(SAS_KEY_SE);

      if (sasValueSe == null)
      {
        // A token without an se field also counts as expired.
        return true;
      }

      final long epochSec = Long.parseLong(sasValueSe);
      // With se=1700003600 and the default 3600 s skew, expiry is taken as 1700000000 s, converted
      // to milliseconds for BAbsTime, so the token counts as expired from one hour before se.
      final BAbsTime expirationTime = BAbsTime.make((epochSec - jwtExpirationClockSkew) * 1000);
      final BAbsTime now = BAbsTime.now();

      log.config(() -> String.format("Expiration time from token: %s", expirationTime));

      return expirationTime.isBefore(now);
    }
    catch (Exception ex)
    {
      // Parse errors, such as a non-numeric se, count as expired.
      log.fine(() -> String.format("Could not determine expiration of token: %s", ex));
      return true;
    }
  }

  /**
   * Checks if the given String is a SAS token.
   *
   * @param sasToken The String to check.
   * @return {@code true} if the given String is a SAS token, {@code false} otherwise.
   */
  public static boolean isSasToken(String sasToken)
  {
    if (sasToken == null || sasToken.isEmpty())
    {
      return false;
    }

    // Leading whitespace is ignored; only the prefix is checked.
    return sasToken.trim().startsWith(SAS_TOKEN_PREFIX);
  }

  /**
   * Parses a SAS token and returns a map of the SAS key-value pairs.
   *
   * @param sasToken The SAS token to parse.
   * @return A map of the SAS key-value pairs, or an empty map if none could be found.
   */
  private static Map<String,String> parseSasToken(String sasToken)
  {
    final Map<String,String> sasParams = new HashMap<>();

    if (sasToken == null || sasToken.isEmpty())
    {
      return sasParams;
    }

    try
    {
      // Each find picks up the next key=value pair; for "SharedAccessSignature sr=a%2Fb&se=100"
      // the map ends as sr→"a/b" and se→"100".
      final Matcher matcher = SAS_PATTERN.matcher(sasToken);
      while (matcher.find())
      {
        final String key = matcher.group(1);
        String value = matcher.group(2);

        // Pairs with an empty key are skipped.
        if ((key == null) || key.isEmpty())
        {
          continue;
        }

        // Values are trimmed and URL-decoded as UTF-8, e.g. %2F becomes "/".
        value = value == null ? "unavailable" : URLDecoder.decode(value.trim(), "UTF-8");

        sasParams.put(key, value);
      }
    }
    catch (Exception ex)
    {
      // A decoding error stops the loop, but the pairs already parsed are still returned.
      log.log(Level.CONFIG, "An error occurred while parsing the SAS Token.",log.isLoggable(Level.FINE)?ex:null);
    }

    return sasParams;
  }

  public String getInitError(Throwable err)
  {
    // The argument is not used; the general lexicon message is returned for every error.
    return lex.get("fca.generalError");
  }


//endregion
}
