/*
 * Keeps a legacy federated identity authenticator in the station only until its settings can be
 * handed to the cloudLink module's authenticator of the same simple name. When the connection
 * service reports ready, migrateToCloudLink schedules a task on this component's single-thread
 * executor. That task copies settings into a new authenticator, records where it came from,
 * disables this one and adds the new one beside it. Registration, CSR and provisioning entry
 * points remain only as logging stubs, and the component supplies no connection information or
 * message handler properties. It still resolves certificate aliases from the key store, creates
 * self-signed client certificates and acknowledges alarms through AlarmSupport. AlarmSupport and
 * the executor are created in serviceStarted and released in serviceStopped.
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

/**
 * A forge federated identity authenticator.
 */
@NiagaraType
@NiagaraProperties({
  // TRANSIENT properties (authenticationState, userCode, deviceCode, userRegistrationUrl,
  // codeExpiration, statusMessage) are not saved with the station. After a restart they fall back
  // to their defaults. migrateToCloudLink still copies userRegistrationUrl, which therefore
  // carries only the value from the current session.
  @NiagaraProperty(
    name = "registrationState",
    type = "BSystemRegistrationState",
    defaultValue = "BSystemRegistrationState.DEFAULT",
    flags = Flags.OPERATOR | Flags.READONLY
  ),
  @NiagaraProperty(
    name = "authenticationState",
    type = "BSystemAuthenticationState",
    defaultValue = "BSystemAuthenticationState.DEFAULT",
    flags = Flags.OPERATOR | Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "authenticatorId",
    type = "BString",
    defaultValue = "BString.make(AUTH_PLATFORM_TYPE_FEDERATED)",
    flags = Flags.READONLY,
    override = true
  ),
  @NiagaraProperty(
    name = "userCode",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "deviceCode",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "userRegistrationUrl",
    type = "BOrd",
    defaultValue = "BOrd.NULL",
    flags = Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "codeExpiration",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "registrationHost",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = Flags.READONLY | Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "deviceUuidDelay",
    type = "BRelTime",
    defaultValue = "BRelTime.make(10000)", // 10 seconds
    flags = Flags.READONLY | Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "hostId",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "provisioning",
    type = "BCloudLinkProvisioning",
    defaultValue = "BCloudLinkProvisioning.DEFAULT",
    flags = Flags.READONLY | Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "alarmSourceInfo",
    type = "BAlarmSourceInfo",
    defaultValue = "initAlarmSourceInfo()"
  ),
  @NiagaraProperty(
    name = "statusMessage",
    type = "String",
    defaultValue = "",
    flags = Flags.OPERATOR | Flags.READONLY | Flags.TRANSIENT
  )
})
/*
 ------------------------------------------------------------------------
  Action
 ------------------------------------------------------------------------
*/
@NiagaraActions({
  // startRegistration now only logs, through doStartRegistration. The hidden ackAlarm action is
  // routed to doAckAlarm and returns whether AlarmSupport accepted the acknowledgement.
  @NiagaraAction(
    name = "startRegistration",
    flags = Flags.OPERATOR | Flags.READONLY
  ),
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
  flags = Flags.HIDDEN
)
public class BFederatedIdentityAuthenticator
  extends BAbstractClientAuthenticator
  implements BIAlarmSource
{
/*
 ------------------------------------------------------------------------
  Properties
 ------------------------------------------------------------------------
*/
  /*+ ------------------------------------------------------------
   | Property "registrationState"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code registrationState} property.
   * This property tracks the status of registration with the iot hub.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getRegistrationState
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setRegistrationState
   */
  public static final Property registrationState = newProperty(Flags.OPERATOR | Flags.READONLY, BSystemRegistrationState.DEFAULT, null);

  /**
   * Get the {@code registrationState} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#registrationState
   */
  public BSystemRegistrationState getRegistrationState() { return (BSystemRegistrationState) get(registrationState); }

  /**
   * Set the {@code registrationState} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#registrationState
   */
  public void setRegistrationState(BSystemRegistrationState v) { set(registrationState, v, null); }

  //endregion Property "registrationState"

  //region Property "authenticationState"

  /*+ ------------------------------------------------------------
   | Property "authenticationState"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code authenticationState} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getAuthenticationState
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setAuthenticationState
   */
  public static final Property authenticationState = newProperty(Flags.OPERATOR | Flags.READONLY | Flags.TRANSIENT, BSystemAuthenticationState.DEFAULT, null);

  /**
   * Get the {@code authenticationState} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#authenticationState
   */
  public BSystemAuthenticationState getAuthenticationState() { return (BSystemAuthenticationState) get(authenticationState); }

  /**
   * Set the {@code authenticationState} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#authenticationState
   */
  public void setAuthenticationState(BSystemAuthenticationState v) { set(authenticationState, v, null); }

  //endregion Property "authenticationState"

  //region Property "authenticatorId"

  /*+ ------------------------------------------------------------
   | Property "authenticatorId"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code authenticatorId} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getAuthenticatorId
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setAuthenticatorId
   */
  public static final Property authenticatorId = newProperty(Flags.READONLY, BString.make("FederatedIdentity"), null);

  //endregion Property "authenticatorId"

  //region Property "userCode"

  /*+ ------------------------------------------------------------
   | Property "userCode"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code userCode} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getUserCode
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setUserCode
   */
  public static final Property userCode = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  /**
   * Get the {@code userCode} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#userCode
   */
  public String getUserCode() { return getString(userCode); }

  /**
   * Set the {@code userCode} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#userCode
   */
  public void setUserCode(String v) { setString(userCode, v, null); }

  //endregion Property "userCode"

  //region Property "deviceCode"

  /*+ ------------------------------------------------------------
   | Property "deviceCode"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code deviceCode} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getDeviceCode
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setDeviceCode
   */
  public static final Property deviceCode = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, "", null);

  /**
   * Get the {@code deviceCode} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#deviceCode
   */
  public String getDeviceCode() { return getString(deviceCode); }

  /**
   * Set the {@code deviceCode} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#deviceCode
   */
  public void setDeviceCode(String v) { setString(deviceCode, v, null); }

  //endregion Property "deviceCode"

  //region Property "userRegistrationUrl"

  /*+ ------------------------------------------------------------
   | Property "userRegistrationUrl"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code userRegistrationUrl} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getUserRegistrationUrl
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setUserRegistrationUrl
   */
  public static final Property userRegistrationUrl = newProperty(Flags.READONLY | Flags.TRANSIENT, BOrd.NULL, null);

  /**
   * Get the {@code userRegistrationUrl} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#userRegistrationUrl
   */
  public BOrd getUserRegistrationUrl() { return (BOrd) get(userRegistrationUrl); }

  /**
   * Set the {@code userRegistrationUrl} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#userRegistrationUrl
   */
  public void setUserRegistrationUrl(BOrd v) { set(userRegistrationUrl, v, null); }

  //endregion Property "userRegistrationUrl"

  //region Property "codeExpiration"

  /*+ ------------------------------------------------------------
   | Property "codeExpiration"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code codeExpiration} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getCodeExpiration
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setCodeExpiration
   */
  public static final Property codeExpiration = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.DEFAULT, null);

  /**
   * Get the {@code codeExpiration} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#codeExpiration
   */
  public BAbsTime getCodeExpiration() { return (BAbsTime) get(codeExpiration); }

  /**
   * Set the {@code codeExpiration} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#codeExpiration
   */
  public void setCodeExpiration(BAbsTime v) { set(codeExpiration, v, null); }

  //endregion Property "codeExpiration"

  //region Property "registrationHost"

  /*+ ------------------------------------------------------------
   | Property "registrationHost"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code registrationHost} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getRegistrationHost
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setRegistrationHost
   */
  public static final Property registrationHost = newProperty(Flags.READONLY | Flags.HIDDEN, BString.DEFAULT, null);

  /**
   * Get the {@code registrationHost} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#registrationHost
   */
  public String getRegistrationHost() { return getString(registrationHost); }

  /**
   * Set the {@code registrationHost} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#registrationHost
   */
  public void setRegistrationHost(String v) { setString(registrationHost, v, null); }

  //endregion Property "registrationHost"

  //region Property "deviceUuidDelay"

  /*+ ------------------------------------------------------------
   | Property "deviceUuidDelay"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code deviceUuidDelay} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getDeviceUuidDelay
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setDeviceUuidDelay
   */
  public static final Property deviceUuidDelay = newProperty(Flags.READONLY | Flags.HIDDEN, BRelTime.make(10000L), null);

  /**
   * Get the {@code deviceUuidDelay} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#deviceUuidDelay
   */
  public BRelTime getDeviceUuidDelay() { return (BRelTime) get(deviceUuidDelay); }

  /**
   * Set the {@code deviceUuidDelay} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#deviceUuidDelay
   */
  public void setDeviceUuidDelay(BRelTime v) { set(deviceUuidDelay, v, null); }

  //endregion Property "deviceUuidDelay"

  //region Property "hostId"

  /*+ ------------------------------------------------------------
   | Property "hostId"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code hostId} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getHostId
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setHostId
   */
  public static final Property hostId = newProperty(Flags.READONLY, BString.DEFAULT, null);

  /**
   * Get the {@code hostId} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#hostId
   */
  public String getHostId() { return getString(hostId); }

  /**
   * Set the {@code hostId} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#hostId
   */
  public void setHostId(String v) { setString(hostId, v, null); }

  //endregion Property "hostId"

  //region Property "provisioning"

  /*+ ------------------------------------------------------------
   | Property "provisioning"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code provisioning} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getProvisioning
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setProvisioning
   */
  public static final Property provisioning = newProperty(Flags.READONLY | Flags.HIDDEN, BCloudLinkProvisioning.DEFAULT, null);

  /**
   * Get the {@code provisioning} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#provisioning
   */
  public BCloudLinkProvisioning getProvisioning() { return (BCloudLinkProvisioning) get(provisioning); }

  /**
   * Set the {@code provisioning} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#provisioning
   */
  public void setProvisioning(BCloudLinkProvisioning v) { set(provisioning, v, null); }

  //endregion Property "provisioning"

  //region Property "alarmSourceInfo"

  /*+ ------------------------------------------------------------
   | Property "alarmSourceInfo"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code alarmSourceInfo} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getAlarmSourceInfo
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);

  /**
   * Get the {@code alarmSourceInfo} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo) get(alarmSourceInfo); }

  /**
   * Set the {@code alarmSourceInfo} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  //endregion Property "alarmSourceInfo"

  //region Property "statusMessage"

  /*+ ------------------------------------------------------------
   | Property "statusMessage"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code statusMessage} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#getStatusMessage
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#setStatusMessage
   */
  public static final Property statusMessage = newProperty(Flags.OPERATOR | Flags.READONLY | Flags.TRANSIENT, "", null);

  /**
   * Get the {@code statusMessage} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#statusMessage
   */
  public String getStatusMessage() { return getString(statusMessage); }

  /**
   * Set the {@code statusMessage} property.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#statusMessage
   */
  public void setStatusMessage(String v) { setString(statusMessage, v, null); }

  //endregion Property "statusMessage"

  //region Action "startRegistration"

  /*+ ------------------------------------------------------------
   | Action "startRegistration"
   + ------------------------------------------------------------ */
  public static final Action startRegistration = newAction(Flags.OPERATOR | Flags.READONLY, null);

  /**
   * Invoke the "startRegistration" action.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#startRegistration
   */
  public void startRegistration() { invoke(startRegistration, null, null); }

  //endregion Action "startRegistration"

  //region Action "ackAlarm"

  /*+ ------------------------------------------------------------
   | Action "ackAlarm"
   + ------------------------------------------------------------ */
  public static final Action ackAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);

  /**
   * Invoke the "ackAlarm" action.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#ackAlarm
   */
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }

  //endregion Action "ackAlarm"

  //region Topic "certificateUpdate"

  /*+ ------------------------------------------------------------
   | Topic "certificateUpdate"
   + ------------------------------------------------------------ */
  /**
   * Slot for the {@code certificateUpdate} topic.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#fireCertificateUpdate
   */
  public static final Topic certificateUpdate = newTopic(Flags.HIDDEN, null);

  /**
   * Fire an event for the {@code certificateUpdate} topic.
   * @see com.tridium.cloudLink.forge.auth.BFederatedIdentityAuthenticator#certificateUpdate
   */
  public void fireCertificateUpdate(BString event) { fire(certificateUpdate, event, null); }

  //endregion Topic "certificateUpdate"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFederatedIdentityAuthenticator.class);

  //endregion Type

/*
 ------------------------------------------------------------------------
  Service Methods
 ------------------------------------------------------------------------
*/
  /*- ------------------------------------------------------------
   | serviceStarted
   + ------------------------------------------------------------ */
  @Override
  public void serviceStarted() throws Exception
  {
    // do not start without a connection service that is free of fatal faults
    if (getConnectionService().map(c -> c.isFatalFault()).orElse(true))
    {
      // With no connection service, or one that has a fatal fault, the superclass start, the alarm
      // support and the executor are all skipped. alarmSupport and executor then stay null for the
      // rest of this run.
      return;
    }
    super.serviceStarted();
    // Must exist before doAckAlarm can acknowledge anything; it is built from the alarmSourceInfo
    // value current at start.
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());
    // A single background thread runs the migration work that migrateToCloudLink schedules, one
    // task at a time.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor("federatedIdentityAuth", 2, TimeUnit.MINUTES);
  }

  @Override
  public void started() throws Exception
  {
    super.started();
    // Migration waits until the connection service signals readiness. When no connection service
    // is present, no migration is scheduled at all.
    getConnectionService().ifPresent(ccs ->
    {
      ccs.registerForConnectionServiceReady(() ->
      {
        // migrate to the cloudLink module's authenticator
        log.info("Forge Federated Identity Authenticator scheduling migration");
        migrateToCloudLink();
      });
    });
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    // The superclass stop runs first. The alarm support is then dropped, and shutdownNow
    // interrupts the executor, so a migration that has not yet run is cancelled.
    super.serviceStopped();
    alarmSupport = null;
    // executor is null when serviceStarted returned early, so it is shut down only if it was
    // created.
    if (executor != null)
    {
      executor.shutdownNow();
    }
  }

  // Every call returns a new, empty, mutable map, so this authenticator contributes no platform
  // properties.
  public Map<String, Object> getPlatformProperties()
  {
    return new HashMap<>();
  }
  
  // The copy runs 100 ms after this call, on the executor created in serviceStarted, so it relies
  // on that executor being present. Any exception inside the task is logged at WARNING, and the
  // steps after the failing one do not run.
  void migrateToCloudLink()
  {
    executor.schedule(
      () ->
      {
        log.info("Migrating Federated Identity Authenticator to the proper module...");
        try
        {
          // Fully qualified because the target class has the same simple name as this class.
          com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator newFedIdAuth = new com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator();

          newFedIdAuth.setEnabled(getEnabled());
          newFedIdAuth.setSystemId(getSystemId());
          // Registration state goes through toFedIdRegistrationState to become the target module's
          // type. The other copied values are passed across unchanged.
          newFedIdAuth.setRegistrationState(getRegistrationState().toFedIdRegistrationState());
          newFedIdAuth.setAuthenticatorId(getAuthenticatorId());
          newFedIdAuth.setUserRegistrationUrl(getUserRegistrationUrl());
          newFedIdAuth.setRegistrationHost(getRegistrationHost());
          newFedIdAuth.setDeviceUuidDelay(getDeviceUuidDelay());
          newFedIdAuth.setHostId(getHostId());
          // Records this component's ord on the new authenticator in a hidden, read-only slot
          // named migratedFrom.
          newFedIdAuth.add("migratedFrom", getOrdInSession(), Flags.READONLY | Flags.HIDDEN, BFacets.DEFAULT, null);
          // This component is disabled before the new one is added. If the add below throws, this
          // one stays disabled and no replacement is left in the station.
          this.setEnabled(false);

          // Only the first BDevTestComponent child is used. Its slot flags and facets are reused
          // for the configurer slot.
          BDevTestComponent[] dtcs = getChildren(BDevTestComponent.class);
          if (dtcs.length != 0)
          {
            BDevTestComponent dtc0 = dtcs[0];
            Property p = dtc0.getPropertyInParent();
            try
            {
              // The configurer type is resolved by name at runtime, so the configurer is created
              // only when the cloudLinkInternal module can supply it.
              BTypeSpec tsDevCfg = BTypeSpec.make("cloudLinkInternal:AuthDevConfigurer");
              BValue devCfg = tsDevCfg.getResolvedType().getInstance().asValue();
              // Places the configurer under the name DevConfigurer in the connection service's
              // authenticators, and does nothing when no connection service is present.
              getConnectionService().ifPresent(svc -> CompUtil.setOrAdd(
                svc.getAuthenticators(),
                DEV_CONFIGURER_NAME,
                devCfg,
                getFlags(p),
                getSlotFacets(p),
                null));
            }
            catch (ModuleException | TypeException | ClassCastException | IllegalArgumentException except)
            {
              // An unresolvable type or an instance that is not a value only skips the configurer.
              // Migration of the authenticator itself continues.
              log.log(Level.FINEST, "The necessary internal modules are not loaded to apply the dev configurer to the migrated federated identity authenticator",
                log.isLoggable(Level.FINEST) ? except : null);
            }
          }

          // The trailing '?' lets Niagara derive a unique slot name from this component's name,
          // because that name is still held by this component.
          getParent().asComponent().add(getName() + '?', newFedIdAuth);
        }
        catch (Exception except)
        {
          // Any failure during the copy ends the task here. The new authenticator is then not
          // added to the parent.
          log.log(Level.WARNING, "Unable to create migration target FederatedIdentityAuthenticator: " + except,
            log.isLoggable(Level.FINE) ? except : null);
        }
      },
      100, TimeUnit.MILLISECONDS);
  }

  /*- ------------------------------------------------------------
   | canAuthenticate will require an alias to verify the authenticaiton
   + ------------------------------------------------------------ */
  public  boolean canAuthenticate()
  {
    // Needs both an operational component and a certificate alias found by getCertAlias, so it is
    // false whenever the key store lookup returns null.
    return isOperational() && getCertAlias() != null;
  }
   /*+ ------------------------------------------------------------
   | isRegistered
   + ------------------------------------------------------------ */
  public boolean isRegistered()
  {
    // Reads the persisted registrationState, so the answer survives a restart even though the
    // other codes and URLs do not.
    return getRegistrationState().isRegistered();
  }

  public Type[] getServiceTypes()
  {
    // Registers this component under its own type only.
    return new Type[] { TYPE };
  }

  /*- ------------------------------------------------------------
   | getConnectionInfo is no longer supported until migrated
   + ------------------------------------------------------------ */
  @Override
  public Map<String, IValueWrapper<?>> getConnectionInfo(String id)
  {
    log.info("This authenticator can no longer supply connection information and must be migrated");
    // Returns an empty immutable map for every id, so callers get no connection details until
    // migration has happened.
    return Collections.emptyMap();
  }

  public BBoolean doAckAlarm(BAlarmRecord alarmRecord)
  {
    try
    {
      // If serviceStarted returned early, alarmSupport is null; the resulting exception is caught
      // below and the action returns false.
      boolean ack = this.alarmSupport.ackAlarm(alarmRecord);
      if (ack)
      {
        // On a successful acknowledgement the status is rebuilt from its current value with the
        // 128 bit cleared. All other bits are kept.
        this.setStatus(BStatus.make(getStatus(), 128, false));
      }
      return BBoolean.make(ack);
    }
    catch (Exception ex)
    {
      log.log(Level.WARNING, "Cannot process alarm ack:" + ex.getMessage(), log.isLoggable(Level.FINE) ? ex : null);
      // Any failure is reported as FALSE instead of being passed on to the caller of the action.
      return BBoolean.FALSE;
    }
  }

   @Override
   public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps)
   {
    // encoderProps is left unchanged in both branches. The check only decides whether the disabled
    // message is logged.
    if (!isOperational())
    {
      log.info("Cannot supply certificate to message handler because authenticator is disabled");
      return;
    }
  }

  //region Action Methods
  /*- ------------------------------------------------------------
   | startRegistration is no longer supported until migrated
   + ------------------------------------------------------------ */
  public void doStartRegistration()
  {
    // Does not change any property or send anything, so registrationState keeps its stored value.
    log.config("This authenticator can no longer register and must be migrated");
  }


/*
 ------------------------------------------------------------------------
  Migration Method Stubs
 ------------------------------------------------------------------------
*/

  protected void checkRegistered()
  {
    // Leaves registrationState untouched, so isRegistered keeps reporting the stored state.
    log.config("Skipping registered check, this authenticator must be migrated");
  }

  protected void makeBootstrapCSR()
  {
    log.config("Cannot make bootstrap CSR, this authenticator must be migrated");
  }

  protected CompletableFuture<IMessageResponse> makeRollingCsr()
  {
    log.config("Cannot make rolling CSR, this authenticator must be migrated");
    // Returns null rather than a future, so callers must check for null before chaining on the
    // result.
    return null;
  }

  protected CompletableFuture<IMessageResponse> makeBootstrapRenewalCsr()
  {
    log.config("Cannot make bootstrap renewal CSR, this authenticator must be migrated");
    // Like makeRollingCsr, this returns null instead of a future, and nothing is requested.
    return null;
  }

  protected void deviceProvisioning()
  {
    log.config("Cannot perform device provisioning, authenticator must be migrated");
  }

  protected void iotHubRegistration()
  {
    log.config("Cannot perform iothub registration, authenticator must be migrated");
  }

  protected void iotHubRegistrationStatus()
  {
    log.config("Cannot check iothub registration status, authenticator must be migrated");
  }

  //endregion Action Methods

  protected IX509CertificateEntry makeX509Certificate(KeyPair keyPair, String alias, int months)
    throws Exception
  {
    // Subject and issuer are both CN=<systemId>. For example, system id "abc" gives "CN=abc",
    // which makes the certificate self-signed.
    String dn = String.format("CN=%s", getSystemId());

    Calendar cal = Calendar.getInstance();
    Date notBefore = cal.getTime();
    // Validity starts now and ends the given number of calendar months later. Calendar clamps the
    // day, so 31 January plus one month ends on the last day of February.
    cal.add(Calendar.MONTH, months);
    Date notAfter = cal.getTime();

    NCertificateParameters parameters = new NCertificateParameters(
        alias,
        dn,
        dn,
        notBefore,
        notAfter,
        0,
        KeyPurpose.CLIENT_CERT,
        null,
        null,
        null);
    // The certificate is signed with the supplied key pair and generated for
    // KeyPurpose.CLIENT_CERT, under the given alias.
    IX509CertificateEntry cert = CertUtils.generateSelfSignedCert(keyPair, parameters);
    return cert;
  }

  protected String getInitError(Throwable err)
  {
    // The throwable is ignored, so every init error maps to the same lexicon text,
    // fdi.generalError.
    return lex.get("fdi.generalError");
  }

  /*- ------------------------------------------------------------
   | Check for an existing accessible public and private key for the connection.
   + ------------------------------------------------------------ */
  protected String getCertAlias()
  {
    try
    {
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      String alias;
      // The rolling alias is preferred, for example "FedId_abc" for system id "abc". It is used
      // only while its certificate's notAfter date is still in the future.
      alias = getRollingKeyStorePrefix() + getSystemId();
      X509Certificate cert = userKeyStore.getCertificate(alias);
      if ((cert != null) && cert.getNotAfter().after(Date.from(Instant.now())))
      {
        return alias;
      }
      // The fallback alias, for example "FedIdBootstrap_abc", is returned whenever any certificate
      // is stored under it. Its expiry is not checked.
      alias = getBootstrapKeyStorePrefix() + getSystemId();
      cert = userKeyStore.getCertificate(alias);
      if (cert == null)
      {
        return null;
      }
      return alias;
    }
    catch (Exception ex)
    {
      // Any key store error is logged and ends in null, which makes canAuthenticate false.
      log.log(Level.WARNING, "error getting FDI cert", log.isLoggable(Level.FINE) ? ex : null);
    }
    return null;
  }

  // Overriding either prefix method changes which aliases getCertAlias looks up in the key store.
  protected String getBootstrapKeyStorePrefix()
  {
    return "FedIdBootstrap_";
  }

  protected String getRollingKeyStorePrefix()
  {
    return "FedId_";
  }

  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    // The source name becomes "CloudLink " followed by the parent's display name. The offnormal
    // and normal texts come from the cloudLinkForge lexicon.
    asi.setSourceName(BFormat.make("CloudLink %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(cloudLinkForge:fdi.cert.failure)%"));
    asi.setToNormalText(BFormat.make("%lexicon(cloudLinkForge:fdi.cert.success)%"));
    return asi;
  }

  // Set in serviceStarted and cleared in serviceStopped; it is null while the component is not
  // running or after an early return.
  private AlarmSupport alarmSupport;
  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  private static final Lexicon lex = Lexicon.make(BFederatedIdentityAuthenticator.class);
  // Slot name that migration uses for the dev configurer under the connection service's
  // authenticators.
  private static final String DEV_CONFIGURER_NAME = "DevConfigurer";
  // Created only when the connection service check in serviceStarted passes, and shut down in
  // serviceStopped.
  private ScheduledExecutorService executor;
}
