/*
 * Copies this component's settings into the cloudLink module's federated identity authenticator,
 * adds that replacement beside this component, and disables this one. When the service starts, it
 * creates alarm support and a single-thread background scheduler, but only if a connection service
 * exists and is not in fatal fault. When the component starts, it asks the connection service to
 * call back once ready, and that callback schedules the copy 100 ms later on the scheduler, so it
 * relies on serviceStarted having created the executor. Registration, provisioning and CSR hooks
 * only log. Connection info and platform properties come back empty. Certificate alias lookup in
 * the user key store and alarm acknowledgement still do real work.
 */
package com.tridium.cloudLink.forge.auth;

import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.provisioning.BCloudLinkProvisioning;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.util.CompUtil;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

import org.jetbrains.annotations.NotNull;

/**
 * These annotations declare the same slots, flags and defaults as the static Property, Action and
 * Topic fields below, so change both together when a slot changes.
 */
@NiagaraType
@NiagaraProperties({
// registrationState is the only state slot here without TRANSIENT, so it survives a save and is
// the value migration converts; authentication state, the codes, the URL and the expiration reset
// on restart.
@NiagaraProperty(
        name = "registrationState",
        type = "BSystemRegistrationState",
        defaultValue = "BSystemRegistrationState.DEFAULT",
        flags = Flags.READONLY | Flags.SUMMARY),
@NiagaraProperty(
        name = "authenticationState",
        type = "BSystemAuthenticationState",
        defaultValue = "BSystemAuthenticationState.DEFAULT",
        flags = Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY),
@NiagaraProperty(
        name = "authenticatorId",
        type = "BString",
        defaultValue = "BString.make(AUTH_PLATFORM_TYPE_FEDERATED)",
        flags = Flags.READONLY,
        override = true),
@NiagaraProperty(
        name = "userCode",
        type = "String",
        defaultValue = "",
        flags = Flags.READONLY | Flags.TRANSIENT),
@NiagaraProperty(
        name = "deviceCode",
        type = "String",
        defaultValue = "",
        flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN),
@NiagaraProperty(
        name = "userRegistrationUrl",
        type = "BOrd",
        defaultValue = "BOrd.NULL",
        flags = Flags.READONLY | Flags.TRANSIENT),
@NiagaraProperty(
        name = "codeExpiration",
        type = "BAbsTime",
        defaultValue = "BAbsTime.DEFAULT",
        flags = Flags.READONLY | Flags.TRANSIENT),
@NiagaraProperty(
        name = "registrationHost",
        type = "BString",
        defaultValue = "BString.DEFAULT",
        flags = Flags.HIDDEN | Flags.READONLY),
@NiagaraProperty(
        name = "deviceUuidDelay",
        type = "BRelTime",
        defaultValue = "BRelTime.make(10000)",
        flags = Flags.READONLY | Flags.HIDDEN),
@NiagaraProperty(
        name = "hostId",
        type = "BString",
        defaultValue = "BString.DEFAULT",
        flags = Flags.READONLY),
@NiagaraProperty(
        name = "provisioning",
        type = "BCloudLinkProvisioning",
        defaultValue = "BCloudLinkProvisioning.DEFAULT",
        flags = Flags.HIDDEN | Flags.READONLY),
@NiagaraProperty(name = "alarmSourceInfo", type = "BAlarmSourceInfo",
        defaultValue = "initAlarmSourceInfo()"),
@NiagaraProperty(
        name = "statusMessage",
        type = "String",
        defaultValue = "",
        flags = Flags.READONLY | Flags.SUMMARY | Flags.TRANSIENT)
})
@NiagaraActions({
// Invoking these actions runs doStartRegistration and doAckAlarm; ackAlarm is hidden and returns
// the BBoolean result of doAckAlarm.
@NiagaraAction(
        name = "startRegistration",
        flags = Flags.READONLY | Flags.SUMMARY),
@NiagaraAction(
        name = "ackAlarm",
        parameterType = "BAlarmRecord",
        defaultValue = "new BAlarmRecord()",
        returnType = "BBoolean",
        flags = Flags.HIDDEN
)
})
@NiagaraTopic(
        name = "certificateUpdate",
        eventType = "BString",
        flags = Flags.HIDDEN)
/**
 * Obsolete authenticator that migrates itself to the cloudLink module's federated identity authenticator.
 */
public class BFederatedIdentityAuthenticator
        extends BAbstractClientAuthenticator
        implements BIAlarmSource {

//region Registration State Property
  public BSystemRegistrationState getRegistrationState() {return (BSystemRegistrationState)get(registrationState);}

  public void setRegistrationState(BSystemRegistrationState v) {set(registrationState, v, null);}

  public static final Property registrationState = newProperty(Flags.READONLY | Flags.SUMMARY, BSystemRegistrationState.DEFAULT, null);

//endregion Registration State Property

//region Authentication State Property
  public BSystemAuthenticationState getAuthenticationState() {return (BSystemAuthenticationState)get(authenticationState);}

  public void setAuthenticationState(BSystemAuthenticationState v) {set(authenticationState, v, null);}

  public static final Property authenticationState = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY, BSystemAuthenticationState.DEFAULT, null);

//endregion Authentication State Property

//region Authenticator ID Property
  public static final Property authenticatorId = newProperty(Flags.READONLY, BString.make("FederatedIdentity"), null);

//endregion Authenticator ID Property

//region User Code Property
  public String getUserCode() {return getString(userCode);}

  public void setUserCode(String v) {setString(userCode, v, null);}

  public static final Property userCode = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

//endregion User Code Property

//region Device Code Property
  public String getDeviceCode() {return getString(deviceCode);}

  public void setDeviceCode(String v) {setString(deviceCode, v, null);}

  public static final Property deviceCode = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, "", null);

//endregion Device Code Property

//region User Registration Url Property
  public BOrd getUserRegistrationUrl() {return (BOrd)get(userRegistrationUrl);}

  public void setUserRegistrationUrl(BOrd v) {set(userRegistrationUrl, v, null);}

  public static final Property userRegistrationUrl = newProperty(Flags.READONLY | Flags.TRANSIENT, BOrd.NULL, null);

//endregion User Registration Url Property

//region Code Expiration Property
  public BAbsTime getCodeExpiration() {return (BAbsTime)get(codeExpiration);}

  public void setCodeExpiration(BAbsTime v) {set(codeExpiration, v, null);}

  public static final Property codeExpiration = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.DEFAULT, null);

//endregion Code Expiration Property

//region Registration Host Property
  public String getRegistrationHost() {return getString(registrationHost);}

  public void setRegistrationHost(String v) {setString(registrationHost, v, null);}

  public static final Property registrationHost = newProperty(Flags.HIDDEN | Flags.READONLY, BString.DEFAULT, null);

//endregion Registration Host Property

//region Device UUID Delay Property
  public BRelTime getDeviceUuidDelay() {return (BRelTime)get(deviceUuidDelay);}

  public void setDeviceUuidDelay(BRelTime v) {set(deviceUuidDelay, v, null);}

  // BRelTime.make takes milliseconds, so the default of 10 * 1000L is a 10-second delay; this
  // class reads it only to copy it into the replacement authenticator.
  public static final Property deviceUuidDelay = newProperty(Flags.READONLY | Flags.HIDDEN, BRelTime.make(10 * 1000L), null);

//endregion Device UUID Delay Property

//region Host ID Property
  public String getHostId() {return getString(hostId);}

  public void setHostId(String v) {setString(hostId, v, null);}

  public static final Property hostId = newProperty(Flags.READONLY, BString.DEFAULT, null);

//endregion Host ID Property

//region Provisioning Property
  public BCloudLinkProvisioning getProvisioning() {return (BCloudLinkProvisioning)get(provisioning);}

  public void setProvisioning(BCloudLinkProvisioning v) {set(provisioning, v, null);}

  public static final Property provisioning = newProperty(Flags.HIDDEN | Flags.READONLY, BCloudLinkProvisioning.DEFAULT, null);

//endregion Provisioning Property

//region Alarm Source Info Property
  public BAlarmSourceInfo getAlarmSourceInfo() {return (BAlarmSourceInfo)get(alarmSourceInfo);}

  public void setAlarmSourceInfo(BAlarmSourceInfo v) {set(alarmSourceInfo, v, null);}

  // The default comes from initAlarmSourceInfo, and flags 0 make this the one editable property
  // declared here; serviceStarted passes its current value to AlarmSupport.
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);

//endregion Alarm Source Info Property

//region Status Message Property
  public String getStatusMessage() {return getString(statusMessage);}

  public void setStatusMessage(String v) {setString(statusMessage, v, null);}

  public static final Property statusMessage = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.TRANSIENT, "", null);

//endregion Status Message Property

//region Action: Start Registration
  public void startRegistration() {invoke(startRegistration, null, null);}

  public static final Action startRegistration = newAction(Flags.READONLY | Flags.SUMMARY, null);
//endregion Action: Start Registration

//region Action: ackAlarm
  public BBoolean ackAlarm(BAlarmRecord parameter) {return (BBoolean)invoke(ackAlarm, parameter, null);}

  public static final Action ackAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);
//endregion Action: ackAlarm

//region Topic: Certificate Update
  public void fireCertificateUpdate(BString event) {fire(certificateUpdate, event, null);}

  public static final Topic certificateUpdate = newTopic(Flags.HIDDEN, null);

//endregion Topic: Certificate Update

//region Type

  /**
   * Get the type for this class.
   */
  public Type getType() {return TYPE;}

  /**
   * The type of this class.
   */
  public static final Type TYPE = Sys.loadType(BFederatedIdentityAuthenticator.class);

//endregion Type

  /**
   * Runs the delayed migration task.
   */
  private ScheduledExecutorService executor;
  // Set in serviceStarted and cleared in serviceStopped; while it is null, the call in doAckAlarm
  // throws, that exception is caught there, and the action returns FALSE.
  private AlarmSupport alarmSupport;

  @Override
  public void serviceStarted() throws Exception {
    // An absent connection service maps to true, so the component stays inert in that case as well
    // as on fatal fault; super.serviceStarted, alarm support and the executor are then all
    // skipped.
    if (getConnectionService().map(c -> c.isFatalFault()).orElse(true)) {
      return;
    }
    super.serviceStarted();

    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());

    // A single background thread runs scheduled migrations one after another.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor("federatedIdentityAuth", 2, TimeUnit.MINUTES);
  }

  @Override
  public void started() throws Exception {
    super.started();
    // Migration is tied to the connection service's ready signal; with no connection service
    // nothing is registered and no migration is scheduled.
    getConnectionService().ifPresent(ccs -> ccs.registerForConnectionServiceReady(() -> {
      log.info("Forge Federated Identity Authenticator scheduling migration");
      migrateToCloudLink();
    }));
  }

  @Override
  public void serviceStopped() throws Exception {
    super.serviceStopped();
    alarmSupport = null;
    // shutdownNow cancels a migration still waiting out its 100 ms delay and attempts to interrupt
    // one already running.
    if (executor != null) { executor.shutdownNow(); }
  }

  /**
   * Supplies nothing to the message handler; only logs when the authenticator
   * is not operational.
   *
   * @param transport    the associated transport.
   * @param audience     the audience of the connection
   * @param encoderProps map of properties for encoding messages
   */
  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps) {
    // Nothing is ever added to encoderProps; the only difference between the two paths is the log
    // line when the authenticator is not operational.
    if (!isOperational()) {
      log.info("Cannot supply certificate to message handler because authenticator is disabled");
      return;
    }
  }

  /**
   * Construct metadata fields for platform update related to this authenticator.
   *
   * @return an empty map
   */
  public Map<String, Object> getPlatformProperties() {
    // A new mutable map on each call, left empty, so no platform metadata is contributed for this
    // authenticator.
    Map<String, Object> props = new HashMap<>();
    return props;
  }

  /**
   * Migrate this authenticator to the proper module (cloudLink)
   */
  void migrateToCloudLink() {
    // The body runs 100 ms later on the background thread, not inside the ready callback. Any
    // exception is caught and logged, and steps finished before it, such as disabling this
    // component, stay in effect.
    executor.schedule(() -> {
      log.info("Migrating Federated Identity Authenticator to the proper module...");
      try {
        // The fully qualified name is needed because the replacement class has the same simple
        // name as this class.
        com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator newFedIdAuth = new com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator();
        newFedIdAuth.setEnabled(getEnabled());
        newFedIdAuth.setSystemId(getSystemId());
        // The registration state is converted with toFedIdRegistrationState because the
        // replacement takes its own state type; transient values such as the user and device codes
        // are not copied.
        newFedIdAuth.setRegistrationState(getRegistrationState().toFedIdRegistrationState());
        newFedIdAuth.setAuthenticatorId(getAuthenticatorId());
        newFedIdAuth.setUserRegistrationUrl(getUserRegistrationUrl());
        newFedIdAuth.setRegistrationHost(getRegistrationHost());
        newFedIdAuth.setDeviceUuidDelay(getDeviceUuidDelay());
        newFedIdAuth.setHostId(getHostId());
        // The replacement gets a hidden, read-only migratedFrom slot holding this component's ord,
        // so it carries a reference back to its source.
        newFedIdAuth.add("migratedFrom", getOrdInSession(),
          Flags.READONLY | Flags.HIDDEN, BFacets.DEFAULT, null);
        // This component is disabled before the replacement is added to the parent.
        setEnabled(false); // disable the old authenticator
        // if there's a dev configurer, migrate it
        BDevTestComponent[] dtcs = getChildren(BDevTestComponent.class);
        if (dtcs.length != 0) {
          BDevTestComponent dtc0 = dtcs[0];
          Property p = dtc0.getPropertyInParent();
          try {
            // The configurer type is resolved at runtime. If its module is absent or the instance
            // is not a value, one of the caught exceptions ends this branch with a FINEST log, and
            // the rest of the migration carries on.
            BTypeSpec tsDevCfg = BTypeSpec.make("cloudLinkInternal:AuthDevConfigurer");
            BValue devCfg = tsDevCfg.getResolvedType().getInstance().asValue();
            getConnectionService().ifPresent(svc -> {
              // The configurer goes under the connection service's authenticators, named by
              // DEV_CONFIGURER_NAME, not under the replacement authenticator.
              CompUtil.setOrAdd(svc.getAuthenticators(), DEV_CONFIGURER_NAME, devCfg, getFlags(p), getSlotFacets(p), null);
            });
          } catch (ModuleException | TypeException | ClassCastException | IllegalArgumentException except) {
            log.log(Level.FINEST,
              "The necessary internal modules are not loaded to apply the dev configurer to the migrated federated identity authenticator",
              log.isLoggable(Level.FINEST) ? except : null);
          }
        }
        // The trailing '?' asks the framework for a unique slot name based on this component's
        // name, so the replacement sits beside this component instead of replacing it.
        getParent().asComponent().add(getName()+'?', newFedIdAuth);
      } catch (Exception except) {
        // The exception text is always in the message; the stack trace is attached only when FINE
        // logging is on.
        log.log(Level.WARNING, "Unable to create migration target FederatedIdentityAuthenticator: " + except, log.isLoggable(Level.FINE) ? except : null);
      }
    }, 100, TimeUnit.MILLISECONDS);
  }

  /**
   * @return true if the authenticator is enabled and has a cert alias
   */
  public boolean canAuthenticate() {
    // This queries the key store on each call through getCertAlias; an expired rolling certificate
    // falls back to the bootstrap one, so only a missing certificate or a lookup error makes it
    // false.
    return isOperational() && getCertAlias() != null;
  }

  /**
   * @return true if the registration state is registered
   */
  public boolean isRegistered() {
    return getRegistrationState().isRegistered();
  }

  /**
   * Get a list of service types this authenticator manages.
   * For this authenticator, this always returns its own type.
   *
   * @return a array of Service Types
   */
  public Type[] getServiceTypes() {
    return new Type[] { TYPE };
  }

  // Logs at INFO on every call and returns an immutable empty map, so callers cannot add entries
  // to it.
  public Map<String, IValueWrapper<?>> getConnectionInfo(String id) {
    log.info("This authenticator can no longer supply connection information and must be migrated");
    return Collections.emptyMap();
  }

  /**
   * This is the implementation for the {@code ackAlarm} action.
   *
   * @param alarmRecord the AlarmRecord to acknowledge
   * @return true if alarm acknowledged, false otherwise
   */
  public BBoolean doAckAlarm(BAlarmRecord alarmRecord) {
    try {
      // AlarmSupport decides whether the record was acknowledged; only then is the UNACKED_ALARM
      // bit cleared from this component's status, and the other status bits are kept.
      boolean ack = alarmSupport.ackAlarm(alarmRecord);
      if (ack) {
        setStatus(BStatus.make(getStatus(), BStatus.UNACKED_ALARM, false));
      }
      return BBoolean.make(ack);
    } catch (Exception ex) {
      // Any failure, including alarmSupport being null before serviceStarted or after
      // serviceStopped, is logged here and the action reports FALSE.
      log.log(Level.WARNING, "Cannot process alarm ack:" + ex.getMessage(), (log.isLoggable(Level.FINE)) ? ex : null);
    }
    return BBoolean.FALSE;
  }

  /**
   * Registration is no longer supported; only logs that a migration is needed.
   */
  public void doStartRegistration() {
    log.config("This authenticator can no longer register and must be migrated");
  }

  protected void checkRegistered() {
    log.config("Skipping registered check, this authenticator must be migrated");
  }

  protected void makeBootstrapCSR() {
    log.config("Cannot make bootstrap CSR, this authenticator must be migrated");
  }

  protected CompletableFuture<IMessageResponse> makeRollingCsr() {
    // Returns null instead of a CompletableFuture, and no request is sent; the same holds for the
    // bootstrap renewal hook below.
    log.config("Cannot make rolling CSR, this authenticator must be migrated");
    return null;
  }

  protected CompletableFuture<IMessageResponse> makeBootstrapRenewalCsr() {
    log.config("Cannot make bootstrap renewal CSR, this authenticator must be migrated");
    return null;
  }

  //region Registration
/*
 Registration and Provisioning
 */

  protected void deviceProvisioning() {
    log.config("Cannot perform device provisioning, authenticator must be migrated");
  }

  protected void iotHubRegistration() {
    log.config("Cannot perform iothub registration, authenticator must be migrated");
  }

  protected void iotHubRegistrationStatus() {
    log.config("Cannot check iothub registration status, authenticator must be migrated");
  }

  protected @NotNull IX509CertificateEntry makeX509Certificate(KeyPair keyPair, String cn, int bootstrapCertValidityMonths) throws Exception {
        // The subject and issuer use the same DN built from getSystemId, which makes the
        // certificate self-signed; for example, system ID S1 gives CN=S1. The cn argument is
        // passed separately as the first parameter.
        String dn = String.format("CN=%s", getSystemId());
        // Validity runs from now to now plus bootstrapCertValidityMonths calendar months in the
        // default time zone; adding one month to the 31st lands on the last day of a shorter
        // month.
        Calendar cal = Calendar.getInstance();
        Date notBefore = cal.getTime();
        cal.add(Calendar.MONTH, bootstrapCertValidityMonths);
        Date notAfter = cal.getTime();
        NCertificateParameters parameters = new NCertificateParameters(cn,
                                                                       dn,
                                                                       dn,
                                                                       notBefore,
                                                                       notAfter,
                                                                       0,
                                                                       KeyPurpose.CLIENT_CERT,
                                                                       null,
                                                                       null,
                                                                       null);
        // The certificate is signed with the private key of keyPair, and its public key is the
        // pair's public key.
        IX509CertificateEntry cert = CertUtils.generateSelfSignedCert(keyPair, parameters);
    return cert;
  }
//endregion Registration
  protected String getInitError(Throwable err) {
    // err is ignored; the result is always the fdi.generalError text from this class's lexicon.
    return lex.get("fdi.generalError");
  }

//region Certificates

  /**
   * Get the alias of the unexpired rolling certificate for the system ID,
   * otherwise the alias of the bootstrap certificate.
   *
   * @return the certificate alias, or null if no certificate is found
   */
  protected String getCertAlias() {
    try {
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      // The rolling alias is the prefix plus the system ID, for example FedId_S1 for S1; a rolling
      // certificate whose notAfter has already passed is skipped.
      String alias = getRollingKeyStorePrefix() + getSystemId();
      X509Certificate cert = userKeyStore.getCertificate(alias);
      if (cert != null && cert.getNotAfter().after(Date.from(Instant.now()))) {
        return alias;
      }

      // The bootstrap certificate is returned whenever it exists, whatever its dates.
      alias = getBootstrapKeyStorePrefix() + getSystemId();
      cert = userKeyStore.getCertificate(alias);
      if (cert == null) return null;

      return alias;
    } catch (Exception ex) {
      // Any key store failure yields null, which in turn makes canAuthenticate false.
      log.log(Level.WARNING, "error getting FDI cert", (log.isLoggable(Level.FINE)) ? ex : null);
      return null;
    }
  }

  // Protected so a subclass can change the alias prefixes that getCertAlias builds on.
  protected String getBootstrapKeyStorePrefix() {
    return "FedIdBootstrap_";
  }

  protected String getRollingKeyStorePrefix() {
    return "FedId_";
  }

//endregion Certificates

  /**
   * Init the default for the alarmSourceInfo property
   */
  private static BAlarmSourceInfo initAlarmSourceInfo() {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    // The source name and the alarm texts are BFormat patterns, resolved later against the
    // component; the texts come from the cloudLinkForge lexicon.
    asi.setSourceName(BFormat.make("CloudLink %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(cloudLinkForge:fdi.cert.failure)%"));
    asi.setToNormalText(BFormat.make("%lexicon(cloudLinkForge:fdi.cert.success)%"));
    return asi;
  }

  //region Fields
  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");

  // The lexicon for this class's module; getInitError reads fdi.generalError from it.
  private static final Lexicon lex = Lexicon.make(BFederatedIdentityAuthenticator.class);

  // Slot name used for the migrated dev configurer under the connection service's authenticators.
  private static final String DEV_CONFIGURER_NAME = "DevConfigurer";
  //endregion Fields
}
