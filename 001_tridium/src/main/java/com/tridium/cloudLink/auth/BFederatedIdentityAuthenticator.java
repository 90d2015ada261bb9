package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BMessagingChannel;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.provisioning.BCloudLinkProvisioning;
import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.transport.HttpResponseMessage;
import com.tridium.cloudLink.transport.HttpStatusException;
import com.tridium.cloudLink.transport.IMessage;
import com.tridium.cloudLink.transport.IMessageResponse;
import com.tridium.cloudLink.util.BICachingCertificateConsumer;
import com.tridium.cloudLink.util.BIDevConfigurer;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.util.CompUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivilegedAction;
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
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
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
import javax.baja.security.crypto.ITrustStore;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

import org.jetbrains.annotations.NotNull;

/**
 * Client authenticator that registers the station with a Federated Identity provider and
 * authenticates with rotating X509 client certificates.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "registrationState",
    type = "BFedIdRegistrationState",
    defaultValue = "BFedIdRegistrationState.DEFAULT",
    flags = 257
  ),
  @NiagaraProperty(
    name = "authenticationState",
    type = "BFedIdAuthenticationState",
    defaultValue = "BFedIdAuthenticationState.DEFAULT",
    flags = 259
  ),
  @NiagaraProperty(
    name = "authenticatorId",
    type = "BString",
    defaultValue = "BString.make(AUTH_PLATFORM_TYPE_FEDERATED)",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "userCode",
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
    name = "userRegistrationUrl",
    type = "BOrd",
    defaultValue = "BOrd.NULL",
    flags = 3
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
    name = "deviceUuidDelay",
    type = "BRelTime",
    defaultValue = "BRelTime.make(10_000)",
    flags = 5
  ),
  @NiagaraProperty(
    name = "hostId",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 1
  ),
  @NiagaraProperty(
    name = "provisioning",
    type = "BCloudLinkProvisioning",
    defaultValue = "BCloudLinkProvisioning.DEFAULT",
    flags = 5
  ),
  @NiagaraProperty(
    name = "alarmSourceInfo",
    type = "BAlarmSourceInfo",
    defaultValue = "initAlarmSourceInfo()"
  ),
  @NiagaraProperty(
    name = "statusMessage",
    type = "String",
    flags = 259,
    defaultValue = ""
  )
})
@NiagaraActions ({
  @NiagaraAction(name = "startRegistration", flags = 257),
  @NiagaraAction(name = "ackAlarm", parameterType = "BAlarmRecord", defaultValue = "new BAlarmRecord()", returnType="BBoolean", flags = 4)
})
@NiagaraTopic(
  name = "certificateUpdate",
  eventType = "BString",
  flags = 4
)
public class BFederatedIdentityAuthenticator extends BAbstractClientAuthenticator implements BIAlarmSource
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "registrationState"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code registrationState} property.
   * The automatically managed device registration process state.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getRegistrationState
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setRegistrationState
   */
  public static final Property registrationState = newProperty(257, BFedIdRegistrationState.DEFAULT, null);
  
  /**
   * Get the {@code registrationState} property.
   * The automatically managed device registration process state.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#registrationState
   */
  public BFedIdRegistrationState getRegistrationState() { return (BFedIdRegistrationState)get(registrationState); }
  
  /**
   * Set the {@code registrationState} property.
   * The automatically managed device registration process state.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#registrationState
   */
  public void setRegistrationState(BFedIdRegistrationState v) { set(registrationState, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "authenticationState"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code authenticationState} property.
   * The automatically managed device certificate state.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getAuthenticationState
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setAuthenticationState
   */
  public static final Property authenticationState = newProperty(259, BFedIdAuthenticationState.DEFAULT, null);
  
  /**
   * Get the {@code authenticationState} property.
   * The automatically managed device certificate state.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#authenticationState
   */
  public BFedIdAuthenticationState getAuthenticationState() { return (BFedIdAuthenticationState)get(authenticationState); }
  
  /**
   * Set the {@code authenticationState} property.
   * The automatically managed device certificate state.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#authenticationState
   */
  public void setAuthenticationState(BFedIdAuthenticationState v) { set(authenticationState, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "authenticatorId"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code authenticatorId} property.
   * The identification of the protocol, to be used by the transport for informational purposes
   */
  public static final Property authenticatorId = newProperty(1, BString.make("FederatedIdentity"), null);
  
  ////////////////////////////////////////////////////////////////
  // Property "userCode"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code userCode} property.
   * The code presented to the user to show to the customer to register the station with the Federated Identity provider.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getUserCode
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setUserCode
   */
  public static final Property userCode = newProperty(3, "", null);
  
  /**
   * Get the {@code userCode} property.
   * The code presented to the user to show to the customer to register the station with the Federated Identity provider.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#userCode
   */
  public String getUserCode() { return getString(userCode); }
  
  /**
   * Set the {@code userCode} property.
   * The code presented to the user to show to the customer to register the station with the Federated Identity provider.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#userCode
   */
  public void setUserCode(String v) { setString(userCode, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "deviceCode"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code deviceCode} property.
   * The non-human friendly code presented to the station to pass to the connector to check if the station has been
   * registered with the Federated Identity provider.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getDeviceCode
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setDeviceCode
   */
  public static final Property deviceCode = newProperty(7, "", null);
  
  /**
   * Get the {@code deviceCode} property.
   * The non-human friendly code presented to the station to pass to the connector to check if the station has been
   * registered with the Federated Identity provider.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#deviceCode
   */
  public String getDeviceCode() { return getString(deviceCode); }
  
  /**
   * Set the {@code deviceCode} property.
   * The non-human friendly code presented to the station to pass to the connector to check if the station has been
   * registered with the Federated Identity provider.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#deviceCode
   */
  public void setDeviceCode(String v) { setString(deviceCode, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "userRegistrationUrl"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code userRegistrationUrl} property.
   * The hyperlink to present to the user to let them sign-in with the customer Single Sign-On (SSO) provider and
   * register the station.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getUserRegistrationUrl
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setUserRegistrationUrl
   */
  public static final Property userRegistrationUrl = newProperty(3, BOrd.NULL, null);
  
  /**
   * Get the {@code userRegistrationUrl} property.
   * The hyperlink to present to the user to let them sign-in with the customer Single Sign-On (SSO) provider and
   * register the station.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#userRegistrationUrl
   */
  public BOrd getUserRegistrationUrl() { return (BOrd)get(userRegistrationUrl); }
  
  /**
   * Set the {@code userRegistrationUrl} property.
   * The hyperlink to present to the user to let them sign-in with the customer Single Sign-On (SSO) provider and
   * register the station.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#userRegistrationUrl
   */
  public void setUserRegistrationUrl(BOrd v) { set(userRegistrationUrl, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "codeExpiration"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code codeExpiration} property.
   * The timestamp of when the registration codes expire and the registration process needs to start over.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getCodeExpiration
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setCodeExpiration
   */
  public static final Property codeExpiration = newProperty(3, BAbsTime.DEFAULT, null);
  
  /**
   * Get the {@code codeExpiration} property.
   * The timestamp of when the registration codes expire and the registration process needs to start over.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#codeExpiration
   */
  public BAbsTime getCodeExpiration() { return (BAbsTime)get(codeExpiration); }
  
  /**
   * Set the {@code codeExpiration} property.
   * The timestamp of when the registration codes expire and the registration process needs to start over.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#codeExpiration
   */
  public void setCodeExpiration(BAbsTime v) { set(codeExpiration, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "registrationHost"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code registrationHost} property.
   * The hostname of the NCS cloud service, set through provisioning.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getRegistrationHost
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setRegistrationHost
   */
  public static final Property registrationHost = newProperty(5, BString.DEFAULT, null);
  
  /**
   * Get the {@code registrationHost} property.
   * The hostname of the NCS cloud service, set through provisioning.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#registrationHost
   */
  public String getRegistrationHost() { return getString(registrationHost); }
  
  /**
   * Set the {@code registrationHost} property.
   * The hostname of the NCS cloud service, set through provisioning.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#registrationHost
   */
  public void setRegistrationHost(String v) { setString(registrationHost, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "deviceUuidDelay"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code deviceUuidDelay} property.
   * The delay before calling back to check if the device has been registered
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getDeviceUuidDelay
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setDeviceUuidDelay
   */
  public static final Property deviceUuidDelay = newProperty(5, BRelTime.make(10_000L), null);
  
  /**
   * Get the {@code deviceUuidDelay} property.
   * The delay before calling back to check if the device has been registered
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#deviceUuidDelay
   */
  public BRelTime getDeviceUuidDelay() { return (BRelTime)get(deviceUuidDelay); }
  
  /**
   * Set the {@code deviceUuidDelay} property.
   * The delay before calling back to check if the device has been registered
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#deviceUuidDelay
   */
  public void setDeviceUuidDelay(BRelTime v) { set(deviceUuidDelay, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "hostId"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code hostId} property.
   * The host identifier of the installation - set only after first successful registration.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getHostId
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setHostId
   */
  public static final Property hostId = newProperty(1, BString.DEFAULT, null);
  
  /**
   * Get the {@code hostId} property.
   * The host identifier of the installation - set only after first successful registration.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#hostId
   */
  public String getHostId() { return getString(hostId); }
  
  /**
   * Set the {@code hostId} property.
   * The host identifier of the installation - set only after first successful registration.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#hostId
   */
  public void setHostId(String v) { setString(hostId, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "provisioning"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code provisioning} property.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getProvisioning
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setProvisioning
   */
  public static final Property provisioning = newProperty(5, BCloudLinkProvisioning.DEFAULT, null);
  
  /**
   * Get the {@code provisioning} property.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#provisioning
   */
  public BCloudLinkProvisioning getProvisioning() { return (BCloudLinkProvisioning)get(provisioning); }
  
  /**
   * Set the {@code provisioning} property.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#provisioning
   */
  public void setProvisioning(BCloudLinkProvisioning v) { set(provisioning, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "alarmSourceInfo"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarmSourceInfo} property.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getAlarmSourceInfo
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  
  /**
   * Get the {@code alarmSourceInfo} property.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  
  /**
   * Set the {@code alarmSourceInfo} property.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Property "statusMessage"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code statusMessage} property.
   * The status of the authenticator - empty is fault free.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#getStatusMessage
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#setStatusMessage
   */
  public static final Property statusMessage = newProperty(259, "", null);
  
  /**
   * Get the {@code statusMessage} property.
   * The status of the authenticator - empty is fault free.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#statusMessage
   */
  public String getStatusMessage() { return getString(statusMessage); }
  
  /**
   * Set the {@code statusMessage} property.
   * The status of the authenticator - empty is fault free.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#statusMessage
   */
  public void setStatusMessage(String v) { setString(statusMessage, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Action "startRegistration"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code startRegistration} action.
   * Starts the device registration (device side). This action can be called repeatedly until the device is registered.
   * The host device must be connected to the host platform (internet), and the registration process must not be in
   * progress (codes have expired).
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#startRegistration()
   */
  public static final Action startRegistration = newAction(257, null);
  
  /**
   * Invoke the {@code startRegistration} action.
   * Starts the device registration (device side). This action can be called repeatedly until the device is registered.
   * The host device must be connected to the host platform (internet), and the registration process must not be in
   * progress (codes have expired).
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#startRegistration
   */
  public void startRegistration() { invoke(startRegistration, null, null); }
  
  ////////////////////////////////////////////////////////////////
  // Action "ackAlarm"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code ackAlarm} action.
   * Acknowledge all unacked alarms that match the
   * passed in source,ackState,alarmClass.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#ackAlarm(BAlarmRecord parameter)
   */
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  
  /**
   * Invoke the {@code ackAlarm} action.
   * Acknowledge all unacked alarms that match the
   * passed in source,ackState,alarmClass.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#ackAlarm
   */
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }
  
  ////////////////////////////////////////////////////////////////
  // Topic "certificateUpdate"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code certificateUpdate} topic.
   * Fired by the certificate update worker to notify consumers of the new device certificate alias to use.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#fireCertificateUpdate
   */
  public static final Topic certificateUpdate = newTopic(4, null);
  
  /**
   * Send an event for the {@code certificateUpdate} topic.
   * Fired by the certificate update worker to notify consumers of the new device certificate alias to use.
   * @see com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator#certificateUpdate
   */
  public void fireCertificateUpdate(BString event) { fire(certificateUpdate, event, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFederatedIdentityAuthenticator.class);

/*- ------------ END BAJA AUTO GENERATED CODE ------------ -*/

  @Override
  public Type getType() { return TYPE; }

  /**
   * Start the Federated Identity Authenticator, by priming the required connections and starting event handlers
   */
  @Override
  public void serviceStarted() throws Exception
  {
    // A missing connection service is treated like a fatal fault. Nothing starts and executor
    // stays null, which serviceStopped tolerates.
    if (getConnectionService().map(BCloudConnectionService::isFatalFault).orElse(true))
    {
      return;
    }
    super.serviceStarted();
    alarmSupport = new AlarmSupport(this, getAlarmSourceInfo());
    // A single thread runs all scheduled polls, retries and checks one at a time.
    executor = ExecutorUtil.newSingleThreadBackgroundScheduledExecutor(
      "federatedIdentityAuth",
      2L,
      TimeUnit.MINUTES
    );

    getConnectionService()
      .ifPresent(ccs -> {
        // Deferred until the connection service is ready. The first certificate check runs one
        // minute later, and every caching consumer is linked to certificateUpdate.
        ccs.registerForConnectionServiceReady(() -> {
          executor.schedule(this::checkCertExpiration, 1, TimeUnit.MINUTES);
          for (BICachingCertificateConsumer consumer : CompUtil.getDescendants(ccs, BICachingCertificateConsumer.class))
          {
            if (consumer instanceof BComponent)
            {
              ((BComponent) consumer).linkTo(
                this,
                certificateUpdate,
                consumer.getCertificateUpdateAction()
              );
            }
          }
        });
      });
    // This runs immediately, without waiting for the ready callback above.
    registerTransport();
  }

  @Override
  public void serviceStopped() throws Exception
  {
    super.serviceStopped();
    if (executor != null)
    {
      // This cancels any pending polls, retries and checks.
      executor.shutdownNow();
    }
  }

  /**
   * Schedules the completion of a migration from a previous authenticator when the
   * {@link #P_MIGRATED_FROM} property is present.
   *
   * @see #finishMigration()
   */
  @Override
  public void descendantsStarted() throws Exception
  {
    super.descendantsStarted();
    // The property name matches P_MIGRATED_FROM.
    if (getProperty("migratedFrom") != null && executor != null)
    {
      //do migration after all descendants, but only if 'migratedFrom' is defined.
      executor.schedule(this::finishMigration, 100, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Removes the component this authenticator was migrated from, takes over its name and
   * reinitializes the authenticator references and certificate consumer links.
   */
  private void finishMigration()
  {
    Property p_migrated = getProperty("migratedFrom");
    if (p_migrated != null && p_migrated.getType().is(BOrd.TYPE))
    {
      log.info("Finishing migration of Federated Identity Authenticator...");

      try
      {
        BOrd migratedFrom = get(p_migrated).as(BOrd.class);

        BComponent c = migratedFrom.get().asComponent();
        String name = c.getName();
        // The old component is removed first so its name is free for the rename below.
        c.getParent().asComponent().remove(c);
        remove(p_migrated);

        // after the old authenticator is removed, take over its name
        getParent().asComponent().rename(getPropertyInParent(), name);

        getConnectionService().ifPresent(ccs ->
        {
          log.finest("Reinitializing authenticator references");
          // After the rename, transports and configs must look up the authenticator again.
          Arrays.stream(CompUtil.getDescendants(ccs, BTransportConfig.class)).forEach(BTransportConfig::initializeAuthenticator);
          Arrays.stream(CompUtil.getDescendants(ccs, BAbstractConnectedTransport.class)).forEach(BAbstractConnectedTransport::initializeAuthenticator);

          log.finest("Removing links to caching certificate consumers");
          BICachingCertificateConsumer[] certConsumers = CompUtil.getDescendants(ccs, BICachingCertificateConsumer.class);
          for (BICachingCertificateConsumer consumer : certConsumers)
          {
            BLink[] links = consumer.as(BComponent.class).getLinks();
            for (BLink link : links)
            {
              // remove links whose source is no longer mounted
              if (!link.getSourceComponent().isMounted())
              {
                consumer.as(BComponent.class).remove(link);
              }
            }
          }
        });

        log.info("Migration successfully completed");
      }
      catch (Exception except)
      {
        // If this fails before the migratedFrom property is removed, the property stays and
        // migration is tried again on the next start.
        log.log(
          Level.WARNING,
          "Could not complete migration to cloudLink:FederatedIdentityAuthenticator: " + except,
          log.isLoggable(Level.FINE) ? except : null
        );
      }
    }
  }

  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps)
  {
    // When disabled, no cert-alias entry is added to encoderProps.
    if (!isOperational())
    {
      log.info("Cannot supply certificate to message handler because authenticator is disabled");
      return;
    }
    SecurityManager sm = System.getSecurityManager();
    if (sm == null)
    {
      log.finest("addMessageHandlerProperties called with no security manager");
      return;
    }
    // This throws SecurityException if the caller lacks the permission. The keystore read then
    // runs with this code's own permissions.
    sm.checkPermission(new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION"));
    AccessController.doPrivileged(
      (PrivilegedAction<Void>)() -> {
        // The value is null when no certificate exists yet.
        encoderProps.put("cert-alias", getCertAlias());
        return null;
      }
    );
  }

  @Override
  public Map<String, Object> getPlatformProperties() { return new HashMap<String, Object>(); }

  @Override
  public boolean canAuthenticate()
  {
    // Both are needed: the authenticator must be operational and a certificate must already be
    // stored.
    return isOperational()
      && getCertAlias() != null;
  }

  @Override
  public boolean isRegistered()
  {
    return getRegistrationState().isRegistered();
  }

  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }

  /**
   * Returns the registration host and the certificate alias used to connect with this authenticator.
   *
   * @return A map of values indexed by value name
   */
  @Override
  public Map<String, IValueWrapper<?>> getConnectionInfo(String id)
  {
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

    sm.checkPermission(new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION"));
    HashMap<String, IValueWrapper<?>> connectionMap = new HashMap<>();
    connectionMap.put("hostName", new StringWrapper(getRegistrationHost()));
    // The "token" entry carries the certificate alias.
    connectionMap.put("token", new StringWrapper(getCertAlias()));
    return connectionMap;
  }

  /************************************************************************
  * Commands
  ************************************************************************/

  /**
   * Acknowledges the given alarm record.
   */
  public BBoolean doAckAlarm(BAlarmRecord alarmRecord)
  {
    try
    {
      boolean ack = alarmSupport.ackAlarm(alarmRecord);
      if (ack)
      {
        // Clear the unacked alarm status on successful ack
        setStatus(BStatus.make(getStatus(), BStatus.UNACKED_ALARM, false));
      }
      return BBoolean.make(ack);
    }
    catch (Exception ex)
    {
      log.log(
        Level.WARNING,
        "Cannot process alarm ack:" + ex.getMessage(),
        log.isLoggable(Level.FINE) ? ex : null
      );
      return BBoolean.FALSE;
    }
  }

  /**
   * This method is the action that kicks-off the Federated Identity enrollment. The call to start the registration
   * process returns immediately without any status.
   */
  public final void doStartRegistration()
  {
    if (!isOperational())
    {
      log.warning("Start registration called when Authenticator is not operational");
      this.setStatusMessage(lex.get("fdi.notOperational"));
      return;
    }

    // A resolvable certificate alias counts as already registered, so no new codes are requested.
    if (getCertAlias() != null)
    {
      log.info("Start registration called when already registered");
      return;
    }

    setStatusMessage("");
    // The station name is empty when not running in a station.
    String stationName = Sys.isStation() ? Sys.getStation().getStationName() : "";
    String hostId = getHostId();
    // The host id is computed once and persisted. Later registrations reuse it even if the source
    // would now give a different value.
    if (hostId.isEmpty())
    {
      // if a dev configurer exists, use its host id, otherwise the platform host id
      hostId = Arrays.stream(getParent().as(BClientAuthenticatorsFolder.class).getChildren(BIDevConfigurer.class))
        .filter(biDevConfigurer -> AUTH_DEV_CONFIGURER.equals(biDevConfigurer.getType().toString()))
        .findFirst()
        .map(biDevConfigurer -> String.valueOf(biDevConfigurer.configure(this, MAKE_HOST_ID)))
        .orElse(Sys.getHostId());

      setHostId(hostId);
    }
    FederatedIdentityBootstrapRequest request = new FederatedIdentityBootstrapRequest(
      getRegistrationHost(),
      stationName,
      hostId
    );

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>)() -> messagingChannel.sendAsync("HTTP", request.toMessage(true))
    );
    // The action returns before this callback runs. All results are reported only through
    // properties and the log.
    reqFuture.whenComplete((resp, err) -> {
      if (err != null)
      {
        log.log(
          Level.SEVERE,
          "Error in Federated Identity init bootstrap: " + err.getMessage(),
          log.isLoggable(Level.FINE) ? err : null
        );
        this.setStatusMessage(getInitError(err));
      }
      else
      {
        // The HTTP channel is expected to complete with an HttpResponseMessage.
        FederatedIdentityBootstrapResponse response = new FederatedIdentityBootstrapResponse((HttpResponseMessage)resp);
        if (response.isSuccessful())
        {
          log.config("received successful bootstrap registration response");
          setDeviceCode(response.getDeviceCode());
          setUserCode(response.getUserCode());
          setUserRegistrationUrl(BOrd.make(response.getRegistrationUrl()));
          setCodeExpiration(response.getExpirationTime());
          // poll for the registration after the configured delay
          executor.schedule(this::checkRegistered, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS);
        }
        else
        {
          log.severe("bootstrap registration response missing device code");
        }
      }
    });
  }

  /**
   * This method is called asynchronously and repeatedly by the station until the user enters the user codes in the
   * NCS UI. Once the user code is entered, the cloud service returns the device identifier.
   */
  protected void checkRegistered()
  {
    // Polling stops once a system id has been assigned.
    if (!getSystemId().isEmpty())
    {
      log.config("system id already set, aborting");
      return;
    }
    FederatedIdentityDeviceUuidRequest request = new FederatedIdentityDeviceUuidRequest(
      getRegistrationHost(),
      getDeviceCode()
    );

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>)() -> messagingChannel.sendAsync("HTTP", request.toMessage(true))
    );
    reqFuture.whenComplete((resp, err) -> {
      if (err != null)
      {
        // The codes have expired, so polling stops and the user must start registration again.
        if (BAbsTime.now().isAfter(getCodeExpiration()))
        {
          log.log(
            Level.INFO,
            "User code expired before device registered",
            log.isLoggable(Level.FINE) ? err : null
          );
          setStatusMessage(lex.get("fdi.expired"));
        }
        // special check for HttpStatusException
        else if (err instanceof HttpStatusException)
        {
          HttpStatusException httpErr = (HttpStatusException)err;

          // The retry-after value must be an integer number of seconds. Any other form fails to
          // parse and ends the polling.
          List<String> values = httpErr.getHeaders().get("retry-after");
          if (values == null || values.isEmpty())
          {
            log.log(
              Level.WARNING,
              "Device not registered and no server retry",
              log.isLoggable(Level.FINE) ? err : null
            );
            this.setStatusMessage(getInitError(err));
            return;
          }
          try
          {
            // For example, "retry-after: 5" schedules the next poll 5 s later.
            int delay = Integer.parseInt(values.get(0));
            executor.schedule(this::checkRegistered, delay, TimeUnit.SECONDS);
          }
          catch (Exception ex)
          {
            log.log(
              Level.SEVERE,
              "Error getting device registration retry interval",
              log.isLoggable(Level.FINE) ? ex : null
            );
            log.log(
              Level.SEVERE,
              "Device not registered",
              log.isLoggable(Level.FINE) ? err : null
            );
          }
        }
        else
        {
          // Other errors end polling without setting a status message.
          log.log(
            Level.SEVERE,
            "Error in Federated Identity get device uuid",
            log.isLoggable(Level.FINE) ? err : null
          );
        }
      }
      else
      {
        FederatedIdentityDeviceUuidResponse response = new FederatedIdentityDeviceUuidResponse((HttpResponseMessage)resp);
        if (response.isSuccessful())
        {
          log.config("received device UUID");
          // guard against concurrent responses setting the system id
          synchronized (syncObj)
          {
            // Several polls can be in flight at once. Only the first response that sets this uuid
            // goes on to request a certificate.
            if (!getSystemId().isEmpty() && getSystemId().equals(response.getDeviceUuid()))
            {
              log.info("system id already set, aborting");
              return;
            }
            setSystemId(response.getDeviceUuid());
          }
          setRegistrationState(BFedIdRegistrationState.registered);
          // Set before any certificate exists. While it is true, checkCertExpiration does not
          // start a second rolling CSR. It is cleared only on rolling success or on a hard
          // failure.
          registering = true;
          makeBootstrapCSR();
        }
        else
        {
          List<String> values = ((HttpResponseMessage)resp).getHeaders().get("retry-after");
          if (values == null || values.isEmpty())
          {
            log.log(
              Level.SEVERE,
              "Device not registered and no server retry",
              log.isLoggable(Level.FINE) ? err : null
            );
            this.setStatusMessage(getInitError(err));
            return;
          }
          try
          {
            int delay = Integer.parseInt(values.get(0));
            executor.schedule(this::checkRegistered, delay, TimeUnit.SECONDS);
          }
          catch (Exception ex)
          {
            log.log(
              Level.SEVERE,
              "Error getting device registration retry interval",
              log.isLoggable(Level.FINE) ? ex : null
            );
          }
        }
      }
    });
  }

  /**
   * When the device has been registered with the cloud service, and the system id has been set to the one assigned
   * by the cloud service, the authenticator generates an RSA key pair and requests a bootstrap certificate be signed
   * via a CSR request.
   */
  protected void makeBootstrapCSR()
  {
    // The state stays pending until a rolling certificate is saved.
    setAuthenticationState(BFedIdAuthenticationState.authenticationPending);
    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();
    // For example, a system id of "1234" gives the alias "FedIdBootstrap_1234".
    String alias = getBootstrapKeyStorePrefix() + getSystemId();

    // start the certification enrollment process with the cloud service
    IX509CertificateEntry cert;
    FederatedIdentityCsrRequest request;
    try
    {
      // make the CSR
      cert = makeX509Certificate(keyPair, alias, 120);
      request = new FederatedIdentityCsrRequest.Builder(
        getRegistrationHost(),
        CertUtils.generateCSR(cert))
        .deviceCode(getDeviceCode())
        .build();
    }
    catch (Exception ex)
    {
      setStatusMessage(lex.get("fdi.makeCsrError"));
      log.log(Level.SEVERE, "unable to generate certificate", log.isLoggable(Level.FINE) ? ex : null);
      setAuthenticationState(BFedIdAuthenticationState.authenticationFailed);
      registering = false;
      return;
    }

    IMessage msg = request.toMessage(true);
    // A message that cannot be built is a hard failure and is not retried.
    if (msg == null)
    {
      setStatusMessage(lex.get("fdi.sendCsrError"));
      log.severe("unable to generate bootstrap CSR message");
      setAuthenticationState(BFedIdAuthenticationState.authenticationFailed);
      registering = false;
      return;
    }

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>)() -> messagingChannel.sendAsync("HTTP", msg)
    );
    reqFuture.whenComplete((resp, err) -> {
      if (err != null)
      {
        // Bootstrap CSR retries continue only while the code expiration is more than one minute
        // away. For example, with expiration at 10:05 and now at 10:03:00, it retries at 10:04. If
        // now is 10:04:30, it gives up and resets to unregistered.
        if (getCodeExpiration().subtract(BRelTime.MINUTE).isAfter(BAbsTime.now()))
        {
          log.log(
            Level.INFO,
            "Error requesting Federated Identity bootstrap CSR, retrying",
            log.isLoggable(Level.FINE) ? err : null
          );
          setStatusMessage(lex.get("fdi.makeCsrErrorRetry"));
          executor.schedule(this::makeBootstrapCSR, 1, TimeUnit.MINUTES);
        }
        else
        {
          log.log(
            Level.SEVERE,
            "Error in Federated Identity bootstrap CSR, station will need to be re-registered",
            log.isLoggable(Level.FINE) ? err : null
          );
          this.setStatusMessage(getInitError(err));
          setRegistrationState(BFedIdRegistrationState.unregistered);
          setAuthenticationState(BFedIdAuthenticationState.authenticationFailed);
          // Clearing the system id lets checkRegistered run again on the next registration. It
          // also changes every alias built from the id, so the old bootstrap entry is no longer
          // found.
          setSystemId("");
          registering = false;
        }
      }
      else
      {
        try
        {
          FederatedIdentityCsrResponse response = new FederatedIdentityCsrResponse((HttpResponseMessage)resp);
          if (response.isSuccessful())
          {
            log.config(response.getMessage());

            ITrustStore userTrustStore = CertManagerFactory.getInstance().getUserTrustStore();
            X509Certificate[] certChain = response.getCertificates();
            // The last certificate in the returned chain is stored as the CA under a fixed alias,
            // replacing any earlier entry. This assumes the chain is ordered leaf first and root
            // last. An empty chain throws here, and the catch below handles that like any other
            // processing failure.
            userTrustStore.setCertificateEntry(FDI_CA_ALIAS, certChain[certChain.length - 1]);
            userTrustStore.save();

            IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
            // The private key is stored with an empty password together with the full chain.
            userKeyStore.setKeyEntry(alias, keyPair.getPrivate(), EMPTY_CHARS, certChain);
            userKeyStore.save();

            // No valid rolling certificate exists yet, so getCertAlias resolves to the bootstrap
            // alias just saved. That alias is what authenticates this first rolling CSR.
            makeRollingCsr();
          }
          else
          {
            throw new IOException("Bootstrap CSR response unsuccessful: " + response.getMessage());
          }
        }
        catch (Exception ex)
        {
          if (getCodeExpiration().subtract(BRelTime.MINUTE).isAfter(BAbsTime.now()))
          {
            log.log(
              Level.INFO,
              "Error requesting Federated Identity bootstrap CSR, retrying",
              log.isLoggable(Level.FINE) ? ex : null
            );
            setStatusMessage(lex.get("fdi.makeCsrErrorRetry"));
            executor.schedule(this::makeBootstrapCSR, 1, TimeUnit.MINUTES);
          }
          else
          {
            setStatusMessage(lex.get("fdi.CsrResponseError"));
            log.log(
              Level.SEVERE,
              "Error processing bootstrap certificate signing request response",
              log.isLoggable(Level.FINE) ? ex : null
            );
            setRegistrationState(BFedIdRegistrationState.unregistered);
            setAuthenticationState(BFedIdAuthenticationState.authenticationFailed);
            setSystemId("");
            registering = false;
          }
        }
      }
    });
  }

  /**
   * Start the rolling certificate renewal process by sending the updated CSR to the cloud service
   * @return a completable future with the response message
   */
  protected CompletableFuture<IMessageResponse> makeRollingCsr()
  {
    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();
    // The alias is fixed per system id, so each renewal overwrites the previous rolling entry.
    String alias = getRollingKeyStorePrefix() + getSystemId();

    FederatedIdentityCsrRequest request;
    try
    {
      // make the CSR
      final IX509CertificateEntry cert = makeX509Certificate(keyPair, alias, 3);
      request = new FederatedIdentityCsrRequest.Builder(
        getRegistrationHost(),
        CertUtils.generateCSR(cert))
        .certAlias(getCertAlias())
        .isRolling(true)
        .build();
    }
    catch (Exception ex)
    {
      setStatusMessage(lex.get("fdi.makeCsrError"));
      log.log(Level.SEVERE, "unable to generate certificate", log.isLoggable(Level.FINE) ? ex : null);
      setAuthenticationState(BFedIdAuthenticationState.authenticationFailed);
      registering = false;

      // An already-failed future is returned so that callers' whenComplete handlers still receive
      // the error.
      CompletableFuture<IMessageResponse> errFuture = new CompletableFuture<>();
      errFuture.completeExceptionally(ex);
      return errFuture;
    }

    final IMessage msg = request.toMessage(true);
    if (msg == null)
    {
      setStatusMessage(lex.get("fdi.sendCsrError"));
      log.severe("unable to generate rolling CSR message");
      setAuthenticationState(BFedIdAuthenticationState.authenticationFailed);
      registering = false;

      CompletableFuture<IMessageResponse> errFuture = new CompletableFuture<>();
      errFuture.completeExceptionally(new IOException("Unable to generate rolling CSR message"));
      return errFuture;
    }

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>)() -> messagingChannel.sendAsync("HTTP", msg)
    );
    CompletableFuture<IMessageResponse> result = new CompletableFuture<>();
    reqFuture.whenComplete((resp, err) -> {
      if (err != null)
      {
        log.log(
          Level.SEVERE,
          "Error in Federated Identity rolling CSR",
          log.isLoggable(Level.FINE) ? err : null
        );
        this.setStatusMessage(getInitError(err));
        setAuthenticationState(BFedIdAuthenticationState.authenticationFailed);
        result.completeExceptionally(err);
        // Rolling CSR failures retry after deviceUuidDelay (default 10_000 ms, i.e. 10 s) with no
        // limit. The registering flag stays set until one succeeds.
        executor.schedule(this::makeRollingCsr, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS);
      }
      else
      {
        try
        {
          FederatedIdentityCsrResponse response = new FederatedIdentityCsrResponse((HttpResponseMessage)resp);
          if (response.isSuccessful())
          {
            log.config(response.getMessage());
            IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
            userKeyStore.setKeyEntry(alias, keyPair.getPrivate(), EMPTY_CHARS, response.getCertificates());
            userKeyStore.save();

            // Consumers linked in serviceStarted receive the new alias through this topic.
            fireCertificateUpdate(BString.make(alias));
            setAuthenticationState(BFedIdAuthenticationState.authenticated);
            result.complete(resp);
            // startProvisioning is a one-shot flag. Provisioning is started once per service run,
            // either here on the first issued rolling certificate or in checkCertExpiration,
            // whichever comes first.
            registering = false;

            if (startProvisioning)
            {
              startProvisioning = false;
              deviceProvisioning();
            }
          }
          else
          {
            log.info(() -> "Rolling CSR response: " + response.getMessage());
            if (response.getCertificates() == null || response.getCertificates().length < 1)
            {
              log.info("Rolling CSR response did not contain any certificates");
            }
            result.completeExceptionally(new IOException("Rolling CSR response unsuccessful: " + response.getMessage()));
            executor.schedule(this::makeRollingCsr, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS);
          }
        }
        catch (Exception ex)
        {
          setStatusMessage(lex.get("fdi.CsrResponseError"));
          log.log(
            Level.INFO,
            "Error processing rolling certificate signing request response",
            log.isLoggable(Level.FINE) ? ex : null
          );
          setAuthenticationState(BFedIdAuthenticationState.authenticationFailed);
          result.completeExceptionally(ex);
          executor.schedule(this::makeRollingCsr, getDeviceUuidDelay().getMillis(), TimeUnit.MILLISECONDS);
        }
      }
    });

    // The returned future completes exceptionally when the request fails, or when the response is
    // unsuccessful or cannot be processed.
    return result;
  }

  /**
   * Renew the bootstrap certificate with a new key pair, authenticating with the current certificate alias
   * @return a completable future with the response message
   */
  protected CompletableFuture<IMessageResponse> makeBootstrapRenewalCsr()
  {
    KeyPairGenerator keyPairGen = new RsaKeyPairGeneratorSupplier().get();
    KeyPair keyPair = keyPairGen.generateKeyPair();
    // Renewal writes over the existing bootstrap entry under the same alias.
    String alias = getBootstrapKeyStorePrefix() + getSystemId();

    FederatedIdentityCsrRequest request;
    try
    {
      // make the CSR
      final IX509CertificateEntry cert = makeX509Certificate(keyPair, alias, 120);
      request = new FederatedIdentityCsrRequest.Builder(
        getRegistrationHost(),
        CertUtils.generateCSR(cert))
        .certAlias(getCertAlias())
        .isRolling(false)
        .build();
    }
    catch (Exception ex)
    {
      setStatusMessage(lex.get("fdi.makeCsrError"));
      log.log(Level.SEVERE, "unable to generate certificate", log.isLoggable(Level.FINE) ? ex : null);
      CompletableFuture<IMessageResponse> errFuture = new CompletableFuture<>();
      errFuture.completeExceptionally(ex);
      return errFuture;
    }

    final IMessage msg = request.toMessage(true);
    if (msg == null)
    {
      setStatusMessage(lex.get("fdi.sendCsrError"));
      log.severe("unable to generate bootstrap CSR renewal message");
      CompletableFuture<IMessageResponse> errFuture = new CompletableFuture<>();
      errFuture.completeExceptionally(new IOException("Unable to generate bootstrap CSR renewal message"));
      return errFuture;
    }

    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>)() -> messagingChannel.sendAsync("HTTP", msg)
    );
    CompletableFuture<IMessageResponse> result = new CompletableFuture<>();
    reqFuture.whenComplete((resp, err) -> {
      if (err != null)
      {
        log.log(
          Level.SEVERE,
          "Error in Federated Identity bootstrap CSR renewal",
          log.isLoggable(Level.FINE) ? err : null
        );
        // There is no retry here. The next weekly expiration check tries again.
        this.setStatusMessage(getInitError(err));
        result.completeExceptionally(err);
      }
      else
      {
        try
        {
          FederatedIdentityCsrResponse response = new FederatedIdentityCsrResponse((HttpResponseMessage)resp);
          if (response.isSuccessful())
          {
            log.config(response.getMessage());
            IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
            userKeyStore.setKeyEntry(alias, keyPair.getPrivate(), EMPTY_CHARS, response.getCertificates());
            userKeyStore.save();

            fireCertificateUpdate(BString.make(alias));
            result.complete(resp);
          }
          else
          {
            result.completeExceptionally(new IOException("Bootstrap CSR renewal response unsuccessful: " + response.getMessage()));
          }
        }
        catch (Exception ex)
        {
          setStatusMessage(lex.get("fdi.CsrResponseError"));
          log.log(
            Level.SEVERE,
            "Error processing rolling certificate signing request response",
            log.isLoggable(Level.FINE) ? ex : null
          );
          result.completeExceptionally(ex);
        }
      }
    });

    // The returned future completes exceptionally when the request fails, or when the response is
    // unsuccessful or cannot be processed.
    return result;
  }

  /**
   * Requests the device provisioning information from the cloud service through the messaging channel once a
   * valid rolling client certificate exists, applies any changed configuration and reschedules itself.
   */
  protected void deviceProvisioning()
  {
    FederatedIdentityDeviceProvisioningInfoRequest request = new FederatedIdentityDeviceProvisioningInfoRequest(
      getRegistrationHost(),
      getProvisioning().getConfigurationIdentifier(),
      getCertAlias()
    );
    CompletableFuture<IMessageResponse> reqFuture = AccessController.doPrivileged(
      (PrivilegedAction<CompletableFuture<IMessageResponse>>)() -> messagingChannel.sendAsync("HTTP", request.toMessage(true))
    );
    reqFuture.whenComplete((resp, err) -> {
      // This default of 900 s is kept for non-HTTP errors and for HTTP errors without a
      // retry-after header. A 304 means the configuration is unchanged and is not reported as a
      // fault.
      int retry = 900; // default 15 minutes
      if (err != null)
      {
        if (err instanceof HttpStatusException)
        {
          HttpStatusException httpErr = (HttpStatusException)err;
          if (httpErr.getStatusCode() == 304)
          {
            log.config("device provisioning information unchanged");
          }
          List<String> headers = httpErr.getHeaders().get("retry-after");
          if (headers != null && !headers.isEmpty())
          {
            try
            {
              retry = Integer.parseInt(headers.get(0));
            }
            catch (NumberFormatException ex)
            {
              log.log(Level.WARNING, "Unparseable provisioning retry-after value", log.isLoggable(Level.FINE) ? ex : null);
            }
          }
        }
        else
        {
          log.log(
            Level.SEVERE,
            "Error receiving device provisioning info response",
            log.isLoggable(Level.FINE) ? err : null
          );
          this.setStatusMessage(getInitError(err));
        }
      }
      else
      {
        try
        {
          FederatedIdentityDeviceProvisioningInfoResponse response =
            new FederatedIdentityDeviceProvisioningInfoResponse((HttpResponseMessage)resp);
          log.config("received updated device provisioning information");
          // The configuration is applied before the new ETag is stored. If applying throws, the
          // old identifier is kept and the next poll fetches the configuration again.
          getProvisioning().configureCCS(response.getConfig());
          getProvisioning().setConfigurationIdentifier(response.getETag());
          retry = response.getRetry();
        }
        catch (Exception ex)
        {
          log.log(
            Level.SEVERE,
            "Error processing device provisioning info response",
            log.isLoggable(Level.FINE) ? ex : null
          );
        }
      }
      // The loop reschedules itself after every outcome. It runs until the executor is shut down.
      executor.schedule(this::deviceProvisioning, retry, TimeUnit.SECONDS);
    });
  }

  /**
   * Creates a self-signed certificate to be used as input in generating a CSR request
   * @param keyPair pair of keys to bundle into the certificate
   * @param alias alias of the certificate entry
   * @param months length of time the certificate is valid in months
   * @return self-signed certificate entry
   * @throws Exception if the certificate cannot be generated
   */
  @NotNull
  protected IX509CertificateEntry makeX509Certificate(KeyPair keyPair, String alias, int months) throws Exception
  {
    String dn = String.format("CN=%s", getSystemId());
    Calendar cal = Calendar.getInstance();
    Date notBefore = cal.getTime();
    // Calendar clamps the day to the end of the month. For example, Jan 31 plus one month gives
    // Feb 28 or 29.
    cal.add(Calendar.MONTH, months);
    Date notAfter = cal.getTime();

    NCertificateParameters parameters = new NCertificateParameters(
      alias, dn, dn,
      notBefore, notAfter,
      0, KeyPurpose.CLIENT_CERT,
      null, null, null);
    IX509CertificateEntry cert = CertUtils.generateSelfSignedCert(keyPair, parameters);
    return cert;
  }

  /**
   * @param err - A throwable cause of an initialization errors
   * @return a human-readable string informing the user of the initialization error
   */
  public String getInitError(final Throwable err)
  {
    // The cause is not used; every failure shows the same general message.
    return lex.get("fdi.generalError");
  }

  /**
   * @return The certificate alias associated with the client certificate and private key held by platform/station.
   */
  public String getCertAlias()
  {
    try
    {
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      // First check for a rolling certificate and key.  If it exists, use that as the cert
      String alias = getRollingKeyStorePrefix() + getSystemId();
      X509Certificate cert = userKeyStore.getCertificate(alias);
      // A rolling certificate is used only while its notAfter date is still in the future. After
      // that the alias falls back to the bootstrap entry, whose expiry is not checked here.
      // Callers treat null as "no certificate yet": canAuthenticate returns false and
      // doStartRegistration proceeds.
      if (cert != null && cert.getNotAfter().after(Date.from(Instant.now())))
      {
        return alias;
      }
      else
      {
        // No valid rolling certificate available, use the bootstrap certificate
        alias = getBootstrapKeyStorePrefix() + getSystemId();
        cert = userKeyStore.getCertificate(alias);
        if (cert != null)
        {
          return alias;
        }
        else
        {
          return null;
        }
      }
    }
    catch (Exception ex)
    {
      log.log(
        Level.WARNING,
        "error getting FDI cert",
        log.isLoggable(Level.FINE) ? ex : null
      );
      // Any keystore error is treated the same as having no certificate.
      return null;
    }
  }

  /**
   * @return the key store prefix during the bootstrap phase of registration
   */
  protected String getBootstrapKeyStorePrefix()
  {
    // Overriding either prefix changes every alias. Entries saved under the old prefix are then no
    // longer found.
    return "FedIdBootstrap_";
  }

  /**
   * @return the key store prefix to be used after the bootstrap phase is complete
   */
  protected String getRollingKeyStorePrefix()
  {
    return "FedId_";
  }

  /******** private methods and classes *********************************************************************/

  /**
   * The connection service is assumed already established.
   */
  private void registerTransport()
  {
    getConnectionService()
      .ifPresent(ccs -> messagingChannel = (BMessagingChannel) ccs.getChannel("Messaging"));
    // The channel is null when there is no connection service or no channel named "Messaging". In
    // that case no request can be sent.
    if (messagingChannel == null)
    {
      log.warning("Could not find messaging channel for use by the Federated Identity Authenticator; will not be able to authenticate!");
    }
  }

  /**
   * Renews certificates that expire within a month and reschedules itself every
   * {@link #CERT_EXPIRATION_CHECK_DAYS} days.
   */
  protected void checkCertExpiration()
  {
    try
    {
      IKeyStore userKeyStore = CertManagerFactory.getInstance().getKeyStore();
      String alias = getRollingKeyStorePrefix() + getSystemId();
      X509Certificate cert = userKeyStore.getCertificate(alias);
      if (cert != null)
      {
        BAbsTime expiration = BAbsTime.make(cert.getNotAfter().getTime());
        // Renewal starts when expiry falls within one month from now. With checks every 7 days, a
        // certificate expiring in 35 days is renewed on the next check, once 28 days or fewer
        // remain.
        if (expiration.isBefore(BAbsTime.now().nextMonth()))
        {
          makeRollingCsr().whenComplete((resp, err) ->
            processCertRenewalResult(err, expiration, "fdi.cert.expiration.rolling"));
        }
        else
        {
          // The certificate is not near expiry, so provisioning starts once after a restart and
          // the state is marked authenticated.
          if (startProvisioning)
          {
            startProvisioning = false;
            deviceProvisioning();
            setAuthenticationState(BFedIdAuthenticationState.authenticated);
          }
        }
      }
      alias = getBootstrapKeyStorePrefix() + getSystemId();
      X509Certificate bootCert = userKeyStore.getCertificate(alias);
      if (bootCert != null)
      {
        // A bootstrap certificate exists but there is no rolling entry and no registration in
        // flight, so a rolling certificate is requested again. An expired rolling entry is not
        // handled here; the renewal branch above covers it.
        if (cert == null && !registering)
          // something went wrong, regenerate the client cert
        {
          makeRollingCsr();
        }
        BAbsTime expiration = BAbsTime.make(bootCert.getNotAfter().getTime());
        if (expiration.isBefore(BAbsTime.now().nextMonth()))
        {
          makeBootstrapRenewalCsr().whenComplete((resp, err) ->
            processCertRenewalResult(err, expiration, "fdi.cert.expiration.bootstrap"));
        }
      }
    }
    catch (Exception ex)
    {
      log.log(
        Level.SEVERE,
        "error checking certificate expiration",
        log.isLoggable(Level.FINE) ? ex : null
      );
    }
    finally
    {
      // The check is rescheduled every CERT_EXPIRATION_CHECK_DAYS days even when it threw, so one
      // failure does not stop later checks.
      executor.schedule(this::checkCertExpiration, CERT_EXPIRATION_CHECK_DAYS, TimeUnit.DAYS);
    }
  }

  /**
   * Clears the certificate alarm after a successful renewal, or raises it when the renewal failed
   * and the certificate expires soon
   * @param err the error, null if there was no problem
   * @param expiration BAbsTime when the cert expires
   * @param reason lexicon key of the renewal type
   */
  private void processCertRenewalResult(Throwable err, BAbsTime expiration, String reason)
  {
    if (err == null)
    {
      // Only a status that is currently in alarm is returned to normal. A failure to send the
      // normal alarm is logged and does not restore the alarm bit.
      if (this.getStatus().isAlarm())
      {
        setStatus(BStatus.make(getStatus(), BStatus.ALARM, false));
        try
        {
          // clear off any alarms
          alarmSupport.toNormal(null);
        }
        catch (Exception ex)
        {
          log.log(
            Level.WARNING,
            "Cannot clear off normal alarm for certificate expiration:" + ex.getMessage(),
            log.isLoggable(Level.FINE) ? ex : null
          );
        }
      }
    }
    else if (expiration.isBefore(BAbsTime.now().add(BRelTime.makeDays(CERT_EXPIRATION_CHECK_DAYS))))
    {
      raiseCertAlarm(reason, expiration);
    }
  }

  /**
   * Raises an alarm when a certificate renewal failed
   * @param expiration datetime when certificate is to expire
   */
  private void raiseCertAlarm(String reason, BAbsTime expiration)
  {
    // At most one alarm is raised while the status is already in alarm. The ALARM and
    // UNACKED_ALARM bits are set even if generating the alarm record fails.
    if (!this.getStatus().isAlarm())
    {
      BFacets alarmData = getAlarmSourceInfo().makeAlarmData(BSourceState.offnormal);
      // The reason text and expiration time are appended to the configured offnormal text.
      String msgText = alarmData.gets("msgText", "");
      alarmData = BFacets.make(alarmData, "msgText", BString.make(msgText + " \n" + lex.get(reason) + ' ' + expiration.encodeToString()));
      try
      {
        alarmSupport.newOffnormalAlarm(alarmData);
      }
      catch (Exception ex)
      {
        log.log(
          Level.SEVERE,
          "Cannot generate off normal alarm for certificate expiration:" + ex.getLocalizedMessage(),
          log.isLoggable(Level.FINE) ? ex : null
        );
      }
      int newStatus = this.getStatus().getBits();
      newStatus |= BStatus.ALARM | BStatus.UNACKED_ALARM;
      this.setStatus(BStatus.make(newStatus));
    }
  }

  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    asi.setSourceName(BFormat.make("CloudLink %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(cloudLinkForge:fdi.cert.failure)%"));
    asi.setToNormalText(BFormat.make("%lexicon(cloudLinkForge:fdi.cert.success)%"));
    return asi;
  }

  // This one value sets both the check period and the alarm window.
  private static final int CERT_EXPIRATION_CHECK_DAYS = 7;
  private static final String FDI_CA_ALIAS = "NCSFederatedIdentityCA";
  private static final char[] EMPTY_CHARS = new char[0];

  public static final String P_MIGRATED_FROM = "migratedFrom";

  public static final String POST_MIGRATION_PREFIX = "Post-migration service validation:";

  private static final Logger log = Logger.getLogger("cloudLink.auth.federated");
  private static final Lexicon lex = Lexicon.make(BFederatedIdentityAuthenticator.class);
  private static final String AUTH_DEV_CONFIGURER = "cloudLinkInternal:AuthDevConfigurer";
  private static final String MAKE_HOST_ID = "makeHostId";

  private BMessagingChannel messagingChannel;
  private ScheduledExecutorService executor;
  // True so that provisioning starts once per service instance.
  private boolean startProvisioning = true;
  private boolean registering = false;
  // This guards only the check-and-set of the system id.
  private final Object syncObj = new Object();
  private AlarmSupport alarmSupport;
}
