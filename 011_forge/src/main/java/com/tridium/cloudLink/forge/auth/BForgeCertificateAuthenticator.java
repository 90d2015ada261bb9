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
import com.tridium.cloudLink.util.CertificateAliasAndPasswordWrapper;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.SecretChars;
import com.tridium.util.CompUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.Key;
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
import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.security.BCertificateAliasAndPassword;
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
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

@NiagaraType
@NiagaraProperties({
        // These declarations generate the slots below; the MIN and MAX facets on certRenewalDays
        // keep it between 15 and 330 days, the window checkCertExpiration uses to decide when a
        // certificate is close enough to expiry to renew.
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
                name = "certificatePassword",
                type = "BPassword",
                defaultValue = "BPassword.make(\"\")",
                flags = 64,
                facets = {
                        @Facet(name = "BPassword.PLACEHOLDER_TEXT", value = "\"%lexicon(workbench:default.password.placeholder.label)%\""),
                        @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
                }
        ),
        @NiagaraProperty(
                name = "certRenewalDays",
                type = "BInteger",
                defaultValue = "BInteger.make(90)",
                flags = 5,
                facets = {
                        @Facet(name = "BFacets.MIN", value = "15"),
                        @Facet(name = "BFacets.MAX", value = "330")
                }
        )
})
@NiagaraActions({
        // By the Niagara slot convention, invoking startRegistration runs doStartRegistration and
        // invoking ackAlarm runs doAckAlarm, which receives the alarm record and returns whether
        // the acknowledgement was accepted.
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
public class BForgeCertificateAuthenticator extends BAbstractForgeAuthenticator implements BIAlarmSource {

  ///////////////////////////////////////////////////////////////////////////
  // Property "registrationState"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code registrationState} property.
   * @see #getRegistrationState
   * @see #setRegistrationState
   */
  public static final Property registrationState = newProperty(257, BSystemRegistrationState.DEFAULT, null);
  

  /**
   * Get the {@code registrationState} property.
   * @see #registrationState
   */
  public BSystemRegistrationState getRegistrationState() { return (BSystemRegistrationState)get(registrationState); }

  /**
   * Set the {@code registrationState} property.
   * @see #registrationState
   */
  public void setRegistrationState(BSystemRegistrationState v) { set(registrationState, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Property "authenticatorId"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code authenticatorId} property.
   * @see BAbstractForgeAuthenticator#authenticatorId
   */
  public static final Property authenticatorId = newProperty(1, BString.make("ForgeCertAuthenticator"), null);
  

  ///////////////////////////////////////////////////////////////////////////
  // Property "alarmSourceInfo"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code alarmSourceInfo} property.
   * @see #getAlarmSourceInfo
   * @see #setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  

  /**
   * Get the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }

  /**
   * Set the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Property "registrationKey"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code registrationKey} property.
   * @see #getRegistrationKey
   * @see #setRegistrationKey
   */
  public static final Property registrationKey = newProperty(3, "", null);
  

  /**
   * Get the {@code registrationKey} property.
   * @see #registrationKey
   */
  public String getRegistrationKey() { return getString(registrationKey); }

  /**
   * Set the {@code registrationKey} property.
   * @see #registrationKey
   */
  public void setRegistrationKey(String v) { setString(registrationKey, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Property "deviceCode"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code deviceCode} property.
   * @see #getDeviceCode
   * @see #setDeviceCode
   */
  public static final Property deviceCode = newProperty(7, "", null);
  

  /**
   * Get the {@code deviceCode} property.
   * @see #deviceCode
   */
  public String getDeviceCode() { return getString(deviceCode); }

  /**
   * Set the {@code deviceCode} property.
   * @see #deviceCode
   */
  public void setDeviceCode(String v) { setString(deviceCode, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Property "codeExpiration"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code codeExpiration} property.
   * @see #getCodeExpiration
   * @see #setCodeExpiration
   */
  public static final Property codeExpiration = newProperty(3, BAbsTime.DEFAULT, null);
  

  /**
   * Get the {@code codeExpiration} property.
   * @see #codeExpiration
   */
  public BAbsTime getCodeExpiration() { return (BAbsTime)get(codeExpiration); }

  /**
   * Set the {@code codeExpiration} property.
   * @see #codeExpiration
   */
  public void setCodeExpiration(BAbsTime v) { set(codeExpiration, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Property "registrationHost"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code registrationHost} property.
   * @see #getRegistrationHost
   * @see #setRegistrationHost
   */
  public static final Property registrationHost = newProperty(5, BString.DEFAULT, null);
  

  /**
   * Get the {@code registrationHost} property.
   * @see #registrationHost
   */
  public String getRegistrationHost() { return getString(registrationHost); }

  /**
   * Set the {@code registrationHost} property.
   * @see #registrationHost
   */
  public void setRegistrationHost(String v) { setString(registrationHost, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Property "assignedHub"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code assignedHub} property.
   * @see #getAssignedHub
   * @see #setAssignedHub
   */
  public static final Property assignedHub = newProperty(5, BString.DEFAULT, null);
  

  /**
   * Get the {@code assignedHub} property.
   * @see #assignedHub
   */
  public String getAssignedHub() { return getString(assignedHub); }

  /**
   * Set the {@code assignedHub} property.
   * @see #assignedHub
   */
  public void setAssignedHub(String v) { setString(assignedHub, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Property "dpsEndpoint"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code dpsEndpoint} property.
   * @see #getDpsEndpoint
   * @see #setDpsEndpoint
   */
  public static final Property dpsEndpoint = newProperty(5, BString.DEFAULT, null);
  

  /**
   * Get the {@code dpsEndpoint} property.
   * @see #dpsEndpoint
   */
  public String getDpsEndpoint() { return getString(dpsEndpoint); }

  /**
   * Set the {@code dpsEndpoint} property.
   * @see #dpsEndpoint
   */
  public void setDpsEndpoint(String v) { setString(dpsEndpoint, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Property "dpsScope"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code dpsScope} property.
   * @see #getDpsScope
   * @see #setDpsScope
   */
  public static final Property dpsScope = newProperty(5, BString.DEFAULT, null);
  

  /**
   * Get the {@code dpsScope} property.
   * @see #dpsScope
   */
  public String getDpsScope() { return getString(dpsScope); }

  /**
   * Set the {@code dpsScope} property.
   * @see #dpsScope
   */
  public void setDpsScope(String v) { setString(dpsScope, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Property "statusMessage"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code statusMessage} property.
   * @see #getStatusMessage
   * @see #setStatusMessage
   */
  public static final Property statusMessage = newProperty(259, "", null);
  

  /**
   * Get the {@code statusMessage} property.
   * @see #statusMessage
   */
  public String getStatusMessage() { return getString(statusMessage); }

  /**
   * Set the {@code statusMessage} property.
   * @see #statusMessage
   */
  public void setStatusMessage(String v) { setString(statusMessage, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Property "certificatePassword"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code certificatePassword} property.
   * The password to be used for generating and protecting the certificate exchanged with the platform
   * @see #getCertificatePassword
   * @see #setCertificatePassword
   */
  public static final Property certificatePassword = newProperty(64, BPassword.make(""), BFacets.make(BFacets.make("placeholderText", "%lexicon(workbench:default.password.placeholder.label)%"), BFacets.make(BFacets.SECURITY, BBoolean.TRUE)));
  

  /**
   * Get the {@code certificatePassword} property.
   * The password to be used for generating and protecting the certificate exchanged with the platform
   * @see #certificatePassword
   */
  public BPassword getCertificatePassword() { return (BPassword)get(certificatePassword); }

  /**
   * Set the {@code certificatePassword} property.
   * The password to be used for generating and protecting the certificate exchanged with the platform
   * @see #certificatePassword
   */
  public void setCertificatePassword(BPassword v) { set(certificatePassword, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Property "certRenewalDays"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code certRenewalDays} property.
   * @see #getCertRenewalDays
   * @see #setCertRenewalDays
   */
  public static final Property certRenewalDays = newProperty(5, ((BInteger)BInteger.make(90).as(BInteger.class)).getInt(), BFacets.make(BFacets.make(BFacets.MIN, 15), BFacets.make(BFacets.MAX, 330)));
  

  /**
   * Get the {@code certRenewalDays} property.
   * @see #certRenewalDays
   */
  public int getCertRenewalDays() { return getInt(certRenewalDays); }

  /**
   * Set the {@code certRenewalDays} property.
   * @see #certRenewalDays
   */
  public void setCertRenewalDays(int v) { setInt(certRenewalDays, v, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Action "startRegistration"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code startRegistration} action.
   * @see #startRegistration()
   */
  public static final Action startRegistration = newAction(257, null);
  

  /**
   * Invoke the {@code startRegistration} action.
   * @see #startRegistration
   */
  public void startRegistration() { invoke(startRegistration, null, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Action "ackAlarm"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code ackAlarm} action.
   * @see #ackAlarm(BAlarmRecord parameter)
   */
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  

  /**
   * Invoke the {@code ackAlarm} action.
   * @see #ackAlarm
   */
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Topic "certificateUpdate"
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code certificateUpdate} topic.
   * @see #fireCertificateUpdate
   */
  public static final Topic certificateUpdate = newTopic(4, null);
  

  /**
   * Fire an event for the {@code certificateUpdate} topic.
   * @see #certificateUpdate
   */
  public void fireCertificateUpdate(BString event) { fire(certificateUpdate, event, null); }

  ///////////////////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeCertificateAuthenticator.class);

  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////

  public BForgeCertificateAuthenticator() {}

  // Keyed by the id passed to getConnectionInfo; getTokens swaps in a whole new map from a
  // response callback, so the field is volatile and is never changed in place. It starts empty,
  // which makes the first getConnectionInfo call fetch synchronously.
  private volatile Map<String, ConnectionInfo> cachedConnectionInfoMap = Collections.emptyMap();
  // Single-thread scheduler made in serviceStarted and shut down in serviceStopped; registration
  // polls, CSR retries, the daily expiry check and password changes all queue here, so they run
  // one at a time.
  private ScheduledExecutorService executor;
  // Set by registerTransport; stays null when the connection service has no channel named
  // "Messaging".
  private BMessagingChannel messagingChannel;
  // True from GUID assignment in checkRegistered until the CSR flow finishes or gives up; while it
  // is true getConnectionInfo returns an empty map.
  private boolean registering;
  // Guards the compare-and-set of the system GUID in the checkRegistered callback.
  private final Object syncObj = new Object();
  // Serialises changeCertificatePassword so two password edits never rewrite the key entry at
  // once.
  private final Object syncKeyStoreObj = new Object();
  // Created in serviceStarted from the alarmSourceInfo property; used to raise, clear and
  // acknowledge the certificate-expiry alarm.
  private AlarmSupport alarmSupport;
  // The password actually protecting the key entry; it can differ from the certificatePassword
  // property while a change is pending or after a failed change is reverted. It stays null until
  // serviceStarted, which changed() checks before queuing a password change.
  private BPassword currentCertPassword;
  private static final Lexicon lex = Lexicon.make(BForgeCertificateAuthenticator.class);
  private static final Logger log = Logger.getLogger("cloudLink.auth.forge");
  // Used three ways: as the delay in minutes before the first expiry check, as the rescheduling
  // period in days, and as the number of remaining days below which a failed renewal raises an
  // alarm.
  private static final int CERT_EXPIRATION_CHECK_DAYS = 1;
  // Seconds subtracted from a SAS token's expiry so it is refreshed early; read from the system
  // property, defaulting to BRelTime.HOUR in seconds (3600). A token whose se is 10:00 is treated
  // as expired from 09:00.
  private static final long jwtExpirationClockSkew = Long.getLong("niagara.cloud.jwt.expiration.skew", BRelTime.HOUR.getSeconds());
  private static final String SAS_KEY_SE = "se";
  // Each find() captures a word key and a value running to the next '&' or the end. For
  // "SharedAccessSignature sr=hub&se=1700000000" the prefix is skipped because it has no '=',
  // giving sr=hub and se=1700000000.
  private static final Pattern SAS_PATTERN = Pattern.compile("(\\w+)=([^&]+)(?:&|$)");
  private static final String SAS_TOKEN_PREFIX = "SharedAccessSignature";
  // Compared with the type string of BIDevConfigurer children of the parent folder; the matching
  // configurer is asked for MAKE_HOST_ID in doStartRegistration.
  private static final String AUTH_DEV_CONFIGURER = "cloudLinkInternal:AuthDevConfigurer";
  private static final String MAKE_HOST_ID = "makeHostId";

  // Returns before any setup when there is no connection service or it reports a fatal fault
  // (orElse(true)), leaving executor, alarmSupport and currentCertPassword null. Otherwise it
  // snapshots the password, builds alarm support and the executor, defers work until the
  // connection service is ready, and looks up the messaging channel.
  @Override
  public void serviceStarted() throws Exception {
    if (getConnectionService().map(c -> c.isFatalFault()).orElse(true)) {
      return;
    }
    super.serviceStarted();
    // Reads the property value inside doPrivileged so the read runs with this module's
    // permissions; the copy becomes the keystore password until changeCertificatePassword replaces
    // it.
    currentCertPassword = BPassword.make(AccessController.doPrivileged((PrivilegedAction<String>) getCertificatePassword()::getValue));
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor("federatedIdentityAuth", 2L, TimeUnit.MINUTES);
    getConnectionService().ifPresent(ccs -> {
      // Runs once the connection service reports ready: the first expiry check is queued one
      // minute out, and every caching certificate consumer under the service is linked to
      // certificateUpdate so it reloads when makeCSR or rollCert stores a new certificate.
      ccs.registerForConnectionServiceReady(() -> {
        executor.schedule(this::checkCertExpiration, CERT_EXPIRATION_CHECK_DAYS, TimeUnit.MINUTES);
        for (BICachingCertificateConsumer consumer : CompUtil.getDescendants(ccs, BICachingCertificateConsumer.class)) {
          // Only components can be link targets, so consumers that are not BComponent are skipped
          // and receive no update events.
          if (consumer instanceof BComponent) {
            BComponent component = (BComponent) consumer;
            component.linkTo(this, certificateUpdate, consumer.getCertificateUpdateAction());
          }
        }
      });
    });
    // Runs after the ready callback is registered; the channel lookup itself happens now, not when
    // the service becomes ready.
    registerTransport();
  }

  // Reacts only to certificatePassword, and only while running with currentCertPassword set. The
  // change is handed to the executor so keystore writes stay off the caller's thread; when
  // changeCertificatePassword reverts the property this method fires again, and that second task
  // finds the passwords equal and stops.
  @Override
  public void changed(Property property, Context cx) {
    super.changed(property, cx);
    if (!isRunning()) {
      return;
    }
    if (property.equals(certificatePassword)) {
      // the current password has not been initialized yet
      if (currentCertPassword == null) {
        return;
      }
      executor.execute(this::changeCertificatePassword);
    }
  }

  @Override
  public void serviceStopped() throws Exception {
    super.serviceStopped();
    if (executor != null) {
      // shutdownNow also cancels pending registration polls, CSR retries and the next daily expiry
      // check; executor is null if serviceStarted returned early.
      executor.shutdownNow();
    }
  }

  /**
   * Add the certificate alias and password to the encoder properties
   */
  @Override
  public final void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps) {
    // Leaves encoderProps unchanged when the authenticator is not operational, so the transport
    // gets no certificate.
    if (!isOperational()) {
      log.info("Cannot supply certificate to message handler because authenticator is disabled");
      return;
    }
    final SecurityManager sm = System.getSecurityManager();
    // With no security manager installed nothing is added; with one, checkPermission throws
    // SecurityException for a caller lacking CLOUD_GET_CONNECTION_INFORMATION.
    if (sm == null) {
      log.finest("addMessageHandlerProperties called with no security manager");
      return;
    }
    sm.checkPermission(new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION"));
    // getCertAlias returns null when no unexpired certificate exists, in which case the entry
    // carries a null alias.
    BCertificateAliasAndPassword certAliasAndPass = new BCertificateAliasAndPassword(getCertAlias(), currentCertPassword);
    encoderProps.put("certAliasAndPassword", certAliasAndPass);
  }

  // Returns an empty map when not operational, without a security manager, without an unexpired
  // certificate, or while registering. Otherwise it returns token credentials from the cached
  // connection info for id (hostName, id, token) or, when none is available, certificate
  // credentials (hostName, id, certAliasAndPassword). A cached entry whose password fails
  // isSasTokenExpired is refreshed by a blocking getTokens call of up to 30 seconds.
  @Override
  public final Map<String, IValueWrapper<?>> getConnectionInfo(String id) {
    if (!isOperational()) {
      log.finest("getConnectionInfo called while authenticator is not operational");
      return Collections.emptyMap();
    }
    final SecurityManager sm = System.getSecurityManager();
    if (sm == null) {
      log.finest("getConnectionInfo called with no security manager");
      return Collections.emptyMap();
    }
    sm.checkPermission(new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION"));
    String alias = getCertAlias();
    // A missing alias means no unexpired certificate yet; registering means makeCSR has not
    // finished, so credentials would be incomplete.
    if (alias == null || registering) {
      log.finest("getConnectionInfo called while authenticator is not authenticated");
      return Collections.emptyMap();
    }
    Map<String, IValueWrapper<?>> connectionMap = new HashMap<>();
    ConnectionInfo info = null;
    try {
      // When the cache has entries but none for id, no fetch is made and the certificate branch
      // below is used.
      if (!cachedConnectionInfoMap.isEmpty()) {
        info = cachedConnectionInfoMap.get(id);
        //only check expiration if we have connection info of some sort
        if (info != null) {
          BPassword password = info.getPassword();
          // A null password, or one that is not a SAS token, counts as expired in
          // isSasTokenExpired, so such an entry triggers a fetch on each call.
          String passwordValue = AccessController.doPrivileged((PrivilegedAction<String>) () -> password == null ? null : password.getValue());
          //refresh the tokens when the cached token has expired, otherwise return the cached value
          if (isSasTokenExpired(passwordValue)) {
            // Blocks the calling thread for at most 30 seconds; the entry is re-read afterwards
            // because getTokens replaces the whole map.
            getTokens().get(30, TimeUnit.SECONDS);
            info = cachedConnectionInfoMap.get(id);
          }
        }
      } else {
        //nothing cached yet, fetch the tokens synchronously
        getTokens().get(30, TimeUnit.SECONDS);
        info = cachedConnectionInfoMap.get(id);
      }
    } catch (InterruptedException | ExecutionException | TimeoutException ex) {
      // Refresh failures are only logged, with the stack trace attached only at FINE, and the
      // method still returns whatever info holds.
      log.log(Level.INFO, "error updating connection info", log.isLoggable(Level.FINE) ? ex : null);
    }
    if (info != null) {
      connectionMap.put("hostName", new StringWrapper(info.getPath()));
      connectionMap.put("id", new StringWrapper(info.getUserName()));
      connectionMap.put("token", new PasswordWrapper(info.getPassword()));
    } else {
      // Certificate fallback: the caller authenticates to the registration host using the system
      // GUID as id and the key entry alias with currentCertPassword.
      connectionMap.put("hostName", new StringWrapper(getRegistrationHost()));
      connectionMap.put("id", new StringWrapper(getSystemGuid()));
      BCertificateAliasAndPassword certAliasAndPass = new BCertificateAliasAndPassword(getCertAlias(), currentCertPassword);
      connectionMap.put("certAliasAndPassword", new CertificateAliasAndPasswordWrapper(certAliasAndPass));
    }

    return connectionMap;
  }

  // Returns a fresh mutable map holding the three system identifiers under systemGuid, systemType
  // and systemId.
  public Map<String, Object> getPlatformProperties() {
    final Map<String, Object> props = new HashMap<>();

    props.put("systemGuid", getSystemGuid());
    props.put("systemType", getSystemType());
    props.put("systemId", getSystemId());

    return props;
  }

  public boolean canAuthenticate() {
    // Reads the keystore on each call through getCertAlias, so it turns false as soon as the
    // certificate's notAfter passes.
    return isOperational() && getCertAlias() != null;
  }

  @Override
  public boolean isRegistered() {
    return getRegistrationState().isRegistered();
  }

  public Type[] getServiceTypes() {
    return new Type[]{TYPE};
  }

  // Acknowledges through alarmSupport; only an accepted acknowledgement clears bit 128 of the
  // status. Any exception is logged and reported as FALSE rather than propagated to the action
  // caller.
  public BBoolean doAckAlarm(BAlarmRecord alarmRecord) {
    try {
      boolean ack = alarmSupport.ackAlarm(alarmRecord);
      if (ack) {
        setStatus(BStatus.make(getStatus(), 128, false));
      }
      return BBoolean.make(ack);
    } catch (Exception ex) {
      log.log(Level.WARNING, "Cannot process alarm ack:" + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
      return BBoolean.FALSE;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  public final void doStartRegistration() {
    // Refuses to start when not operational and records the localized reason in statusMessage for
    // the user.
    if (!isOperational()) {
      log.warning("Start registration called when Authenticator is not operational");
      setStatusMessage(lex.get("fca.notOperational"));
      return;
    }
    // A non-null alias means an unexpired certificate already exists for the current GUID, so no
    // new registration is started.
    if (getCertAlias() != null) {
      log.info("Start registration called when already registered");
      return;
    }
    // Clears any message left by an earlier failed attempt before the new request goes out.
    setStatusMessage("");
    String hostId = getSystemId();
    // An empty system id is filled once and stored: a BIDevConfigurer child of the parent folder
    // whose type string equals AUTH_DEV_CONFIGURER is asked for MAKE_HOST_ID, and without one
    // Sys.getHostId() is used. The parent must adapt to BClientAuthenticatorsFolder.
    if (hostId.isEmpty()) {
      hostId = Arrays.stream(((BClientAuthenticatorsFolder) getParent().as(BClientAuthenticatorsFolder.class)).getChildren(BIDevConfigurer.class))
              .filter(biDevConfigurer -> AUTH_DEV_CONFIGURER.equals(biDevConfigurer.getType().toString()))
              .findFirst()
              .map(biDevConfigurer -> String.valueOf(biDevConfigurer.configure(this, MAKE_HOST_ID)))
              .orElse(Sys.getHostId());
      setSystemId(hostId);
    }
    ForgeBootstrapDeviceAuthRequest request = new ForgeBootstrapDeviceAuthRequest(
            getRegistrationHost(),
            getSystemType()
    );

    // The send is wrapped in doPrivileged so it runs with this module's permissions; the response
    // is handled on the channel's completion thread.
    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) () -> messagingChannel.sendAsync("HTTP", request.toMessage(true)));

    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        log.log(Level.SEVERE, "Error in Forge bootstrap device authentication: " + err.getMessage(), log.isLoggable(Level.FINE) ? err : null);
        // Every transport error maps to the same general message from getInitError.
        setStatusMessage(getInitError(err));
      } else {
        ForgeBootstrapDeviceAuthResponse response = new ForgeBootstrapDeviceAuthResponse((HttpResponseMessage) resp);
        if (response.isSuccessful()) {
          log.config("received successful bootstrap registration response");
          // Device code, registration key and expiry are stored as properties so checkRegistered
          // and makeCSR can read them later; codeExpiration decides whether CSR failures are
          // retried.
          setDeviceCode(response.getDeviceCode());
          setRegistrationKey(response.getRegistrationKey());
          setCodeExpiration(response.getExpirationTime());
          //query the device code using the retry-after value, default to 18 seconds
          int delay = 18;
          // Only the first retry-after value is used. A header of "5" polls after 5 seconds; a
          // non-numeric value such as "soon" throws NumberFormatException and keeps the 18 second
          // default.
          List<String> values = (List<String>) ((HttpResponseMessage) resp).getHeaders().get("retry-after");
          if (values != null && !values.isEmpty()) {
            try {
              delay = Integer.parseInt(values.get(0));
            } catch (NumberFormatException ex) {
              log.log(Level.INFO, "unable to parse retry after value, using default", log.isLoggable(Level.FINE) ? ex : null);
            }
          }
          executor.schedule(this::checkRegistered, delay, TimeUnit.SECONDS);
        } else {
          // An unsuccessful response schedules no poll and leaves statusMessage empty, so the user
          // must start registration again.
          log.severe("bootstrap registration response missing device code");
        }
      }
    });

  }

  /**
   * This method checks with the registration server to determine if the registration has been claimed. If so, a CSR
   * will be sent to Forge. While the registration is not yet claimed, this method reschedules itself.
   */
  protected void checkRegistered() {
    // A non-empty GUID ends the polling chain; this covers a callback that already assigned one
    // and a station registered earlier.
    if (!getSystemGuid().isEmpty()) {
      log.config("System Guid already set, aborting");
      return;
    }
    // Asks whether the device code from the bootstrap response has been claimed yet.
    ForgeDeviceAuthTokenRequest request = new ForgeDeviceAuthTokenRequest(
            getRegistrationHost(),
            getSystemType(),
            getDeviceCode()
    );

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) () -> messagingChannel.sendAsync("HTTP", request.toMessage(true)));

    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        // Any error ends polling. It is reported as an expired code when the local codeExpiration
        // has passed or the server answered HTTP 410; any other error gets the general message.
        if (BAbsTime.now().isAfter(getCodeExpiration())) {
          log.log(Level.INFO, "Registration key expired before device registered", log.isLoggable(Level.FINE) ? err : null);
          setStatusMessage(lex.get("fca.expired"));
        } else if (err instanceof HttpStatusException && ((HttpStatusException) err).getStatusCode() == 410) {
          log.log(Level.INFO, "Registration key expired before device registered", log.isLoggable(Level.FINE) ? err : null);
          setStatusMessage(lex.get("fca.expired"));
        } else {
          log.log(Level.SEVERE, "Error in Forge certificate authentication get system guid", log.isLoggable(Level.FINE) ? err : null);
          setStatusMessage(getInitError(err));
        }
      } else {
        ForgeDeviceAuthTokenResponse response = new ForgeDeviceAuthTokenResponse((HttpResponseMessage) resp);
        if (response.isSuccessful()) {
          log.config("received device UUID");
          // The lock makes the read-compare-write of the GUID atomic across callbacks; the return
          // exits only this callback, so makeCSR is not called twice for the same GUID.
          synchronized (syncObj) {
            if (!getSystemGuid().isEmpty() && getSystemGuid().equals(response.getDeviceGuid())) {
              log.info("System Guid already set, aborting");
              return;
            }
            // The GUID must be stored before makeCSR, because the key alias and the certificate
            // subject are both built from it.
            setSystemGuid(response.getDeviceGuid());

          }
          // needsProvisioning plus registering stops getConnectionInfo from handing out
          // credentials until the certificate is stored.
          setRegistrationState(BSystemRegistrationState.needsProvisioning);
          registering = true;
          //UUID assigned, go get a certificate.
          makeCSR(response.getAccessToken());
        } else {
          //default to checking every 18 seconds, try to get a value of retry-after from the response object.
          int delay = 18;
          // An unsuccessful reply means the code is not claimed yet, so polling continues using
          // the same retry-after rule as the bootstrap step.
          List<String> values = (List<String>) ((HttpResponseMessage) resp).getHeaders().get("retry-after");
          if (values != null && !values.isEmpty()) {
            try {
              delay = Integer.parseInt(values.get(0));
            } catch (NumberFormatException ex) {
              log.log(Level.INFO, "unable to parse retry after value, using default", log.isLoggable(Level.FINE) ? ex : null);
            }
          }
          executor.schedule(this::checkRegistered, delay, TimeUnit.SECONDS);
        }
      }
    });

  }

  /**
   * @param accessToken short-lived token used to make the CSR
   */
  protected void makeCSR(String accessToken) {

    // Each call, retries included, generates a new RSA key pair, and the private key stored later
    // is the one from the call whose CSR succeeded.
    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();
    final String alias = "Forge_" + getSystemGuid();
    final ForgeCsrRequest request;

    try {
      // The self-signed certificate, valid for 120 months, serves only as input to
      // CertUtils.generateCSR; it is never stored.
      IX509CertificateEntry cert = makeX509Certificate(keyPair, alias, 120);
      request = new ForgeCsrRequest(
              getRegistrationHost(),
              getSystemGuid(),
              accessToken,
              CertUtils.generateCSR(cert),
              getSystemType(),
              getSystemId()
      );
    } catch (Exception ex) {
      // Failing to build the CSR clears registering and leaves GUID and registration state as they
      // were; no retry is scheduled.
      setStatusMessage(lex.get("fca.makeCsrError"));
      log.log(Level.SEVERE, "unable to generate certificate", log.isLoggable(Level.FINE) ? ex : null);
      registering = false;
      return;
    }
    IMessage msg = request.toMessage(true);
    // A null message means the request could not be encoded, which is treated like a CSR build
    // failure.
    if (msg == null) {
      setStatusMessage(lex.get("fca.sendCsrError"));
      log.severe("unable to generate CSR message");
      registering = false;
      return;
    }

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) () -> messagingChannel.sendAsync("HTTP", msg));
    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        //schedule retry if token was not expired
        if (getCodeExpiration().subtract(BRelTime.MINUTE).isAfter(BAbsTime.now())) {
          // Retries need codeExpiration minus one minute to still be in the future. With expiry at
          // 10:15, an error at 10:13 retries at 10:14; an error at 10:14:30 gives up, resets the
          // state to unregistered and clears the GUID so registration can start over.
          log.log(Level.INFO, "Error requesting Forge CSR, retrying", log.isLoggable(Level.FINE) ? err : null);
          setStatusMessage(lex.get("fca.makeCsrErrorRetry"));
          // The retry reuses the same short-lived access token but builds a new key pair and CSR.
          executor.schedule(() -> makeCSR(accessToken), 1, TimeUnit.MINUTES);
        } else {
          log.log(Level.SEVERE, "Error in Forge CSR, station will need to be re-registered", log.isLoggable(Level.FINE) ? err : null);
          setStatusMessage(getInitError(err));
          setRegistrationState(BSystemRegistrationState.unregistered);
          setSystemGuid("");
          registering = false;
        }
      } else {
        try {
          ForgeCsrResponse response = new ForgeCsrResponse((HttpResponseMessage) resp);
          if (response.isSuccessful()) {
            X509Certificate[] certChain = response.getCertChain();
            //add the last cert of the chain to the trust store
            ITrustStore userTrustStore = CertManagerFactory.getInstance().getUserTrustStore();
            // The last certificate of the returned chain is stored in the user trust store under
            // the fixed alias ForgeDeviceCA and saved before the key entry is written.
            userTrustStore.setCertificateEntry("ForgeDeviceCA", certChain[certChain.length - 1]);
            userTrustStore.save();
            //add CSR signed cert to keystore
            IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
            // The password characters exist only inside the try block; the private key and the
            // whole returned chain are stored under the GUID alias, protected by
            // currentCertPassword.
            try(SecretChars secret = AccessController.doPrivileged((PrivilegedAction<SecretChars>) currentCertPassword::getSecretChars)) {
              userKeyStore.setKeyEntry(alias, keyPair.getPrivate(), secret.get(), certChain);
              userKeyStore.save();
            }

            // Stored from the CSR response for components that read them from this authenticator's
            // properties.
            setDpsEndpoint(response.getDpsEndpoint());
            setDpsScope(response.getDpsScope());
            if (!response.getSystemConnectionPath().isEmpty()) {
              // Registration is marked complete only after getTokens finishes, whether it
              // succeeded or failed, because whenComplete runs in both cases; certificateUpdate
              // then tells the linked consumers to reload the new alias.
              getTokens().whenComplete((res, error) -> {
                //wait for the get tokens call to complete before marking as registered
                setRegistrationState(BSystemRegistrationState.registered);
                registering = false;
                fireCertificateUpdate(BString.make("Forge_" + getSystemGuid()));
              });
            } else {
              // A response without a system connection path is treated as a failed registration:
              // the state is reset and the GUID cleared even though the certificate has been
              // stored.
              log.warning("CSR response did not include Connection Info data.");
              setStatusMessage(lex.get("fca.noConnectionInfoEndpoint"));
              setRegistrationState(BSystemRegistrationState.unregistered);
              setSystemGuid("");
              registering = false;
            }
          } else {
            //schedule retry if token was not expired
            if (getCodeExpiration().subtract(BRelTime.MINUTE).isAfter(BAbsTime.now())) {
              // Same expiry rule as for transport errors: retry once a minute while at least one
              // minute remains before codeExpiration.
              log.info("Forge CSR response did not contain certificate, retrying");
              setStatusMessage(lex.get("fca.makeCsrErrorRetry"));
              executor.schedule(() -> makeCSR(accessToken), 1, TimeUnit.MINUTES);
            } else {
              setStatusMessage(lex.get("fca.csrResponseError"));
              log.warning("Forge CSR response did not contain certificate, token expired unable to retry");
              setRegistrationState(BSystemRegistrationState.unregistered);
              setSystemGuid("");
              registering = false;
            }
          }
        } catch (Exception processingEx) {
          // Exceptions while reading the response or writing the stores follow the same
          // retry-or-reset rule as transport errors.
          if (getCodeExpiration().subtract(BRelTime.MINUTE).isAfter(BAbsTime.now())) {
            log.log(Level.INFO, "Error requesting Forge CSR, retrying", log.isLoggable(Level.FINE) ? processingEx : null);
            setStatusMessage(lex.get("fca.makeCsrErrorRetry"));
            executor.schedule(() -> makeCSR(accessToken), 1, TimeUnit.MINUTES);
          } else {
            setStatusMessage(lex.get("fca.csrResponseError"));
            log.log(Level.SEVERE, "Error processing Forge CSR response", log.isLoggable(Level.FINE) ? processingEx : null);
            setRegistrationState(BSystemRegistrationState.unregistered);
            setSystemGuid("");
            registering = false;
          }
        }
      }
    });
  }

  /**
   * Queries Forge for the system connection information.
   */
  protected CompletableFuture<Void> getTokens() {
    // Authenticates with the stored client certificate, so it only succeeds once the key entry
    // exists for the current GUID.
    ForgeSystemConnectionsRequest request = new ForgeSystemConnectionsRequest(getRegistrationHost(), new BCertificateAliasAndPassword("Forge_" + getSystemGuid(), currentCertPassword));
    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) () -> messagingChannel.sendAsync("HTTP", request.toMessage(true)));
    // A separate future is returned so callers see completion only after the cache has been
    // replaced, not merely when the HTTP response arrives.
    CompletableFuture<Void> responseFuture = new CompletableFuture<>();
    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        log.log(Level.WARNING, "Error getting connection info", log.isLoggable(Level.FINE) ? err : null);
        responseFuture.completeExceptionally(err);
      } else {
        ForgeSystemConnectionsResponse response = new ForgeSystemConnectionsResponse((HttpResponseMessage) resp);
        if (response.isSuccessful()) {
          // The whole map is replaced rather than merged, so ids missing from the newest response
          // disappear from the cache.
          cachedConnectionInfoMap = response.getConectionsMap();
          responseFuture.complete(null);
        } else {
          // An unsuccessful response fails the future with an IOException, which getConnectionInfo
          // sees as an ExecutionException.
          responseFuture.completeExceptionally(new IOException("no connection information returned"));
        }
      }
    });
    return responseFuture;
  }

  /**
   * This method will make a call to ocsp to check the status of the certificate as well as its expiration. It
   * reschedules itself to run once a day.
   */
  protected void checkCertExpiration() {
    // Runs first about a minute after the connection service is ready, then daily. When the
    // certificate is inside the renewal window it runs checkOcsp, which also renews; the alarm is
    // raised only if that fails with under one day left, and a successful renewal clears it.
    try {
      //get cert from keystore to make sure the cert is valid
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      final String alias = "Forge_" + getSystemGuid();
      // The keystore read runs with this module's permissions; no certificate under the alias, as
      // before registration, skips the check until the next day.
      X509Certificate cert = AccessController.doPrivileged((PrivilegedExceptionAction<X509Certificate>) () -> userKeyStore.getCertificate(alias));

      if (cert != null) {
        final BAbsTime expiration = BAbsTime.make(cert.getNotAfter().getTime());
        // Renewal window: expiry earlier than now plus certRenewalDays. With the default 90 days,
        // a certificate expiring in 60 days is checked and renewed, while one expiring in 100 days
        // is left alone.
        if (expiration.isBefore(BAbsTime.now().add(BRelTime.makeDays(getCertRenewalDays())))) {
          checkOcsp().whenComplete((resp, err) -> {
            // A failure with more than one day left only waits for the next daily run; the alarm
            // is raised when less than one day remains.
            if (err != null && expiration.isBefore(BAbsTime.now().add(BRelTime.makeDays(CERT_EXPIRATION_CHECK_DAYS)))) {
              // An alarm status means the offnormal alarm was already raised, so it is not raised
              // again each day.
              if (!getStatus().isAlarm()) {
                BFacets alarmData = getAlarmSourceInfo().makeAlarmData(BSourceState.offnormal);
                String msgText = alarmData.gets("msgText", "");
                // The configured offnormal text is kept and the certificate's expiration time is
                // appended on a new line.
                alarmData = BFacets.make(alarmData, "msgText",
                        BString.make(msgText + " \n" + lex.get("fca.cert.expiration") + ' ' +
                                expiration.encodeToString()));
                try {
                  alarmSupport.newOffnormalAlarm(alarmData);
                } catch (Exception alarmEx) {
                  log.log(Level.SEVERE, "Cannot generate off normal alarm for certificate expiration:" +
                          alarmEx.getLocalizedMessage(), log.isLoggable(Level.FINE) ? alarmEx : null);
                }

                int newStatus = getStatus().getBits();

                // Bits 0x88 are ORed into the existing status bits, so the other status bits are
                // kept; clearCertAlarm later clears bit 8.
                newStatus |= 0x88;
                setStatus(BStatus.make(newStatus));
              }
            }

            if (err == null) {
              // A successful check and renewal clears any alarm raised on an earlier day.
              clearCertAlarm();
            }
          });
        }
      }
    } catch (Exception ex) {
      log.log(Level.SEVERE, "error checking certificate expiration", log.isLoggable(Level.FINE) ? ex : null);
    } finally {
      // The finally block reschedules the next run one day out after every outcome, exceptions
      // included.
      executor.schedule(this::checkCertExpiration, CERT_EXPIRATION_CHECK_DAYS, TimeUnit.DAYS);
    }
  }

  /**
   * Checks the certificate status via OCSP. If the certificate is found to be revoked the connection service
   * is disabled, otherwise the certificate is renewed.
   */
  protected CompletableFuture<Void> checkOcsp() {
    // Completed by rollCert after a renewal, or exceptionally on any failure along the way.
    CompletableFuture<Void> renewFuture = new CompletableFuture<>();
    try {
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      final String alias = "Forge_" + getSystemGuid();
      X509Certificate[] certChain = userKeyStore.getCertificateChain(alias);
      BCertificateAliasAndPassword aliasAndPassword = new BCertificateAliasAndPassword(alias, currentCertPassword);
      // The OCSP request needs the device certificate and its issuer, so a chain with fewer than
      // two entries sends nothing.
      if (certChain != null && certChain.length > 1) {
        FederatedIdentityOcspRequest request = new FederatedIdentityOcspRequest(aliasAndPassword, certChain[0], certChain[1]);
        IMessage msg = request.toMessage(true);
        if (msg != null) {
          CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) () -> messagingChannel.sendAsync("HTTP", msg));
          reqFuture.whenComplete((resp, err) -> {
            if (err != null) {
              log.info("error from OCSP server");
              renewFuture.completeExceptionally(err);
            } else {
              try {
                // The issuer certificate is passed in so the response can be checked against it,
                // and the status is looked up by the request's certificate ID.
                ForgeOcspResponse response = new ForgeOcspResponse((HttpResponseMessage) resp, certChain[1]);
                CertificateStatus certStatus = response.getCertStatus(request.getCertificateID());
                if (certStatus instanceof RevokedStatus) {
                  log.warning("OCSP server has revoked device certificate for Forge");
                  //disable connection service
                  getConnectionService().ifPresent(ccs -> {
                    // A revoked certificate disables the connection service and marks its
                    // configuration as failed with a localized reason; no renewal is attempted.
                    ccs.setEnabled(false);
                    ccs.configFail(lex.get("fca.cert.revoked"));
                  });
                } else {
                  // Any status other than revoked proceeds to renewal, and rollCert then completes
                  // renewFuture.
                  rollCert(renewFuture);
                }
              } catch (Exception processingEx) {
                log.log(Level.INFO, "error processing OCSP response", log.isLoggable(Level.FINE) ? processingEx : null);
                renewFuture.completeExceptionally(processingEx);
              }
            }
          });
        } else {
          setStatusMessage(lex.get("fca.sendOcspError"));
          log.info("unable to generate OCSP message");
          // A request that cannot be encoded fails the future, and the user sees the reason in
          // statusMessage.
          renewFuture.completeExceptionally(new IOException("unable to generate OCSP message"));
        }
      }
    } catch (Exception ex) {
      // Errors reading the keystore or building the request fail the future instead of propagating
      // to checkCertExpiration.
      log.log(Level.INFO, "error preforming OCSP check", log.isLoggable(Level.FINE) ? ex : null);
      renewFuture.completeExceptionally(ex);
    }
    return renewFuture;
  }

  /**
   * Generates a new key pair and requests a renewed device certificate from Forge.
   *
   * @param renewFuture Future completed upon certificate renewal, or completed exceptionally on failure
   */
  @SuppressWarnings("Duplicates")
  protected void rollCert(CompletableFuture<Void> renewFuture) {

    // A new key pair is made for each renewal attempt, so the renewed certificate binds a new
    // private key under the same alias.
    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();
    final String alias = "Forge_" + getSystemGuid();
    BCertificateAliasAndPassword aliasAndPassword = new BCertificateAliasAndPassword(alias, currentCertPassword);
    final ForgeCsrRenewalRequest request;
    final KeyPair csrKeyPair = keyPair;
    try {
      IX509CertificateEntry cert = makeX509Certificate(csrKeyPair, alias, 120);
      // The renewal request authenticates with the existing alias and password, so the current
      // certificate must still be valid when it is sent.
      request = new ForgeCsrRenewalRequest(
              getRegistrationHost(),
              aliasAndPassword,
              CertUtils.generateCSR(cert)
      );
    } catch (Exception ex) {
      setStatusMessage(lex.get("fca.makeCsrError"));
      log.log(Level.SEVERE, "unable to generate renewal certificate", log.isLoggable(Level.FINE) ? ex : null);
      registering = false;
      renewFuture.completeExceptionally(ex);
      return;
    }
    IMessage msg = request.toMessage(true);
    if (msg == null) {
      setStatusMessage(lex.get("fca.sendCsrError"));
      log.severe("unable to generate renewal CSR message");
      registering = false;
      renewFuture.completeExceptionally(new IOException("unable to generate renewal CSR message"));
      return;
    }

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged((PrivilegedAction<CompletableFuture<IMessageResponse>>) () -> messagingChannel.sendAsync("HTTP", msg));
    reqFuture.whenComplete((resp, err) -> {
      if (err != null) {
        log.log(Level.SEVERE, "Error in Forge renewal CSR", log.isLoggable(Level.FINE) ? err : null);
        setStatusMessage(getInitError(err));
        renewFuture.completeExceptionally(err);
      } else {
        try {
          ForgeCsrRenewalResponse response = new ForgeCsrRenewalResponse((HttpResponseMessage) resp);
          if (response.isSuccessful()) {
            IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
            X509Certificate[] certChain = userKeyStore.getCertificateChain(alias);
            // Only the leaf of the stored chain is replaced; the issuer certificates from
            // registration are kept as they are.
            certChain[0] = response.getDeviceCert();
            //replace device side cert in keystore
            try(SecretChars secret = AccessController.doPrivileged((PrivilegedAction<SecretChars>) currentCertPassword::getSecretChars)) {
              // The new private key replaces the old one under the same alias and
              // currentCertPassword, and the keystore is saved before anyone is notified.
              userKeyStore.setKeyEntry(alias, keyPair.getPrivate(), secret.get(), certChain);
              userKeyStore.save();
            }
            // The future is completed before the update event fires; checkCertExpiration uses it
            // to clear the alarm, and linked consumers reload the certificate.
            renewFuture.complete(null);
            fireCertificateUpdate(BString.make("Forge_" + getSystemGuid()));
          } else {
            log.info("Forge CSR response did not contain certificate, retrying");
            // An unsuccessful response retries after one minute with the same future and a new key
            // pair; there is no limit on the number of retries.
            executor.schedule(() -> rollCert(renewFuture), 1, TimeUnit.MINUTES);
          }
        } catch (Exception processingEx) {
          setStatusMessage(lex.get("fca.csrResponseError"));
          log.log(Level.WARNING, "Error processing Forge renewal CSR response", log.isLoggable(Level.FINE) ? processingEx : null);
          renewFuture.completeExceptionally(processingEx);
        }
      }
    });
  }

  // Looks up the messaging channel used by every network request in this class and casts it; when
  // it is missing only a warning is logged.
  private void registerTransport() {

    getConnectionService().ifPresent(ccs -> messagingChannel = (BMessagingChannel) ccs.getChannel("Messaging"));

    if (messagingChannel == null) {
      log.warning("Could not find messaging channel for use by the Forge Certificate Authenticator; will not be able to authenticate!");
    }
  }

  /**
   * Returns a cert alias for use by outward-facing components of the Connection Service
   * @return a cert alias or null if there is no unexpired certificate.
   */
  @SuppressWarnings("unchecked")
  public String getCertAlias() {
    //keystore access runs with this module's privileges
    return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
      // Returns the alias only when a certificate exists under the prefix and current GUID and its
      // notAfter is strictly after now; a certificate expiring exactly now yields null, as does
      // any keystore exception.
      try {
        IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();

        // With an empty GUID the alias is just the prefix, which normally has no certificate, so
        // the result is null before registration.
        final String alias = "Forge_" + getSystemGuid();
        X509Certificate cert = userKeyStore.getCertificate(alias);
        final Date now = Date.from(Instant.now());
        if (cert == null || !cert.getNotAfter().after(now)) {
          return null;
        }
        return alias;
      } catch (Exception ex) {
        log.log(Level.WARNING, "error getting Forge cert", log.isLoggable(Level.FINE) ? ex : null);
      }
      return null;
    });
  }

  // Subject and issuer are both CN plus the GUID, valid from now for the given months; 120 months
  // gives about ten years. Calendar.add clamps the day, so Jan 31 plus one month falls on the last
  // day of February.
  protected IX509CertificateEntry makeX509Certificate(KeyPair keyPair, String alias, int months) throws Exception {

    String dn = String.format("CN=%s", getSystemGuid());

    Calendar cal = Calendar.getInstance();
    Date notBefore = cal.getTime();
    cal.add(Calendar.MONTH, months);
    Date notAfter = cal.getTime();

    NCertificateParameters parameters = new NCertificateParameters(alias, dn, dn,
            notBefore, notAfter, 0, KeyPurpose.CLIENT_CERT, null, null, null);

    // The certificate is self-signed with the supplied key pair and parameters, marked for client
    // use.
    IX509CertificateEntry cert = CertUtils.generateSelfSignedCert(keyPair, parameters);
    return cert;
  }

  /**
   * Changes the password used to protect the private key associated with a cloud platform. If the change
   * fails, the property is reverted to the current password.
   */
  private void changeCertificatePassword() {
    // Runs on the executor after the property changes. It rejects an empty password, ignores an
    // unchanged one, updates only the in-memory password before registration, and otherwise
    // re-encrypts the private key with the new password; on any failure the property is reverted
    // to currentCertPassword.
    synchronized (syncKeyStoreObj) {
      BPassword newCertPassword = BPassword.make(AccessController.doPrivileged((PrivilegedAction<String>) getCertificatePassword()::getValue));
      //Immediately reset the password to whatever it was prior to this change if the password setter is empty.
      if (newCertPassword.getValue().isEmpty()) {
        log.info("attempt to set Forge certificate authenticator password to the empty string, restoring previous password.");
        // Restoring the property fires changed again; that new task sees matching passwords and
        // returns.
        setCertificatePassword(currentCertPassword);
        return;
      }

      // validate compares the candidate with the current password; a match means nothing in the
      // keystore needs rewriting.
      if (currentCertPassword.validate(newCertPassword)) {
        log.finest("The new certificate password matched the current certificate password. " +
                "The certificate's password was not changed.");
        return;
      }

      log.info("Changing the certificate password...");
      String systemGuid = getSystemGuid();
      // Before registration there is no key entry, so only the in-memory password changes and the
      // later CSR stores the key with it.
      if (systemGuid.isEmpty()) {
        //nothing to do
        currentCertPassword = newCertPassword;
        log.info("Completed certificate password change.");
        return;
      }
      try {
        IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
        final String alias = "Forge_" + getSystemGuid();
        // make sure that the key store contains the alias
        if (userKeyStore.containsAlias(alias)) {

          // Both secrets exist only within this block; the key is read with the current password
          // and rewritten with the new one, keeping the same chain.
          try(SecretChars currentSecret = AccessController.doPrivileged((PrivilegedAction<SecretChars>) currentCertPassword::getSecretChars);
              SecretChars newSecret = AccessController.doPrivileged((PrivilegedAction<SecretChars>) newCertPassword::getSecretChars)) {
            Key privateKey = userKeyStore.getKey(alias, currentSecret.get());
            X509Certificate[] certChain = userKeyStore.getCertificateChain(alias);

            try {
              // apply the new encryption password
              userKeyStore.setKeyEntry(alias, privateKey, newSecret.get(), certChain);
              userKeyStore.save();
              // The in-memory password is switched only after the keystore has been saved with the
              // new password, so the two never disagree after success.
              currentCertPassword = newCertPassword;
            } catch (Exception ex) {
              // reset the encryption password to the original value
              userKeyStore.setKeyEntry(alias, privateKey, currentSecret.get(), certChain);
              // The key has already been re-set with the old password; rethrowing sends control to
              // the outer catch, which reverts the property.
              throw new Exception("Forge certificate password change failed.", ex);
            }
          }

        }
      } catch (Exception except) {  // Revert the property to the current password
        log.fine("Reverting the certificatePassword property change.");
        setCertificatePassword(currentCertPassword);
        // The cause is attached to the log entry only when FINE logging is on.
        log.log(Level.WARNING, "The certificate password was not changed.", log.isLoggable(Level.FINE) ? except : null);
      }
    }
  }

  /**
   * If there is an offnormal alarm associated with the certificate status go ahead and
   * remove the alarm.
   */
  private void clearCertAlarm() {
    // Does nothing when the status is not in alarm; otherwise clears bit 8, then sends the
    // return-to-normal transition through alarmSupport.
    if (getStatus().isAlarm()) {
      // clear the alarm bit
      setStatus(BStatus.make(getStatus(), 8, false));
      try {
        alarmSupport.toNormal(null);
      } catch (Exception ex) {
        log.log(Level.WARNING, "Cannot clear offnormal alarm for certificate expiration:" +
                ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
      }
    }
  }

  // Static because it supplies the alarmSourceInfo property default when the slot is created. The
  // source name includes the parent's display name, and the offnormal and normal texts come from
  // cloudLinkForge lexicon keys.
  private static BAlarmSourceInfo initAlarmSourceInfo() {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setSourceName(BFormat.make("CloudLink %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(cloudLinkForge:fca.cert.failure)%"));
    asi.setToNormalText(BFormat.make("%lexicon(cloudLinkForge:fca.cert.success)%"));
    return asi;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Private Utility Methods
  ///////////////////////////////////////////////////////////////////////////


  private static boolean isSasTokenExpired(String token) {
    // Treats anything it cannot read as expired: a non-SAS token, a missing se value, or an se
    // that fails Long.parseLong all return true.
    try {
      if (!isSasToken(token)) {
        return true;
      }
      Map<String, String> sasParams = parseSasToken(token);
      final String sasValueSe = sasParams.get(SAS_KEY_SE);
      if (sasValueSe == null) {
        return true;
      }
      // se is read as epoch seconds. With se=1700003600 and the default skew of 3600, the expiry
      // becomes 1700000000 seconds, converted to milliseconds for BAbsTime.
      final long epochSec = Long.parseLong(sasValueSe);
      //Subtract the clock skew from the expiration time
      final BAbsTime expirationTime = BAbsTime.make((epochSec - jwtExpirationClockSkew) * 1000);
      final BAbsTime now = BAbsTime.now();
      log.config(() -> String.format("Expiration time from token: %s", expirationTime));
      // A token counts as expired once its skew-adjusted expiry is earlier than now.
      return expirationTime.isBefore(now);

    } catch (Exception ex) {
      log.fine(() -> String.format("Could not determine expiration of token: %s", ex));
      return true;
    }
  }

  /**
   * @param sasToken proposed SAS token
   * @return true if it's a SAS token.  Does not check if it's an expired token.
   */
  public static boolean isSasToken(String sasToken) {
    // Null and empty are not SAS tokens; otherwise leading and trailing whitespace is ignored and
    // the prefix match is case-sensitive.
    if (sasToken == null || sasToken.isEmpty()) {
      return false;
    } else {
      return sasToken.trim().startsWith(SAS_TOKEN_PREFIX);
    }
  }

  /**
   * @param sasToken A string holding the SAS key, made of key=value pairs separated by '&amp;'
   * @return Map of key-value pairs in the SAS token
   */
  private static Map<String, String> parseSasToken(final String sasToken) {
    // Builds a new map of decoded parameters; null or empty input gives an empty map.
    Map<String, String> sasParams = new HashMap<>();

    if (sasToken == null || sasToken.isEmpty()) {
      return sasParams;
    }

    try {
      final Matcher matcher = SAS_PATTERN.matcher(sasToken);
      // find() walks the string, so text without '=' such as the SharedAccessSignature prefix is
      // skipped. A key that appears twice keeps its last value.
      while (matcher.find()) {
        final String key = matcher.group(1);
        String value = matcher.group(2);
        if (key != null && !key.isEmpty()) {
          // Values are trimmed and URL-decoded as UTF-8, so %3D becomes '=' and '+' becomes a
          // space.
          value = value == null ? "unavailable" : URLDecoder.decode(value.trim(), "UTF-8");
          sasParams.put(key, value);
        }
      }
    } catch (Exception ex) {
      // A decoding error stops parsing; pairs already added are still returned.
      log.log(Level.CONFIG, "An error occurred while parsing the SAS Token.", log.isLoggable(Level.FINE) ? ex : null);
    }

    return sasParams;
  }

  /**
   * Returns the localized message describing an initialization error.
   */
  public String getInitError(Throwable err) {
    // Returns the localized general error text used for statusMessage in every registration and
    // renewal failure.
    return lex.get("fca.generalError");
  }
}
