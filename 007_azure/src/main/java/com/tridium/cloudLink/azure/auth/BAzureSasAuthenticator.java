/*
 * Keeps an Azure IoT SAS token for cloud link. Token parameters live in the tokenParameters
 * property, which can be filled by parsing a connection string, and each new token is stored in
 * currentToken. Regeneration is scheduled by Clock tickets ahead of the token's expiry. Posted
 * generateNewToken actions run on a single low-priority worker thread that fwStarted creates. The
 * parameters are stored, validated and signed under one key-ring key, the component handle string.
 * getConnectionInfo hands cloud link the host, device ID, user name and token, generating a token
 * first when no token value is held.
 */
package com.tridium.cloudLink.azure.auth;

import static com.tridium.cloudLink.azure.AzureConstants.AUTH_PLATFORM_TYPE_AZURE_SAS;

import com.tridium.azureUtils.AzureIotSasTokenUtils;
import com.tridium.azureUtils.AzureSasException;
import com.tridium.azureUtils.AzureSasTokenParameters;
import com.tridium.azureUtils.BAzureIotSasToken;
import com.tridium.azureUtils.BAzureSasTokenParameters;
import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.auth.BAbstractClientAuthenticator;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.util.IValueWrapper;
import com.tridium.cloudLink.util.PasswordWrapper;
import com.tridium.cloudLink.util.StringWrapper;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;
import javax.baja.util.IFuture;

/**
 * Generates SAS tokens and supplies them to cloud link so they can be used to connect to Azure IoT hubs.
 *
 */
@NiagaraType
@NiagaraProperties({
  // These annotations declare the same slots that the Property and Action fields further down
  // define, with matching defaults, flags and facets, so a change to a default or facet has to be
  // made in both places.
  @NiagaraProperty(
    name = "authenticatorId",
    type = "BString",
    defaultValue = "BString.make(AUTH_PLATFORM_TYPE_AZURE_SAS)",
    flags = 1,
    override = true
  ),
  @NiagaraProperty(
    name = "sslVersion",
    type = "BSslTlsEnum",
    defaultValue = "BSslTlsEnum.tlsv1_2",
    facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
  ),
  @NiagaraProperty(
    name = "newTokenDelay",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(5)",
    facets = {
      @Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"second\")"),
      @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(0)"),
      @Facet(name = "BFacets.MAX", value = "BRelTime.makeSeconds(60)")
    }
  ),
  @NiagaraProperty(
    name = "advanceRenewal",
    type = "BRelTime",
    defaultValue = "BRelTime.makeMinutes(15)",
    facets = {
      @Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"minute\")"),
      @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(0)"),
      @Facet(name = "BFacets.MAX", value = "BRelTime.makeHours(1)")
    }
  ),
  @NiagaraProperty(
    name = "lastError",
    type = "String",
    defaultValue = "BString.DEFAULT",
    flags = 65
  ),
  @NiagaraProperty(
    name = "lastErrorTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = 65
  ),
  @NiagaraProperty(
    name = "tokenParameters",
    type = "BAzureSasTokenParameters",
    defaultValue = "new BAzureSasTokenParameters()"
  ),
  @NiagaraProperty(
    name = "currentToken",
    type = "BAzureIotSasToken",
    defaultValue = "new BAzureIotSasToken()"
  )
})
@NiagaraActions({
  @NiagaraAction(
    name = "generateNewToken",
    flags = 16
  ),
  @NiagaraAction(
    name = "setupFromConnectionString",
    parameterType = "BString",
    defaultValue = "BString.DEFAULT"
  )
})
public class BAzureSasAuthenticator extends BAbstractClientAuthenticator
{
  // Routes callback codes 11 and 12 to fwStarted and fwStopped, then always forwards the call to
  // super, so the base class still handles every code, these two included.
  @Override
  @SuppressWarnings("incomplete-switch")
  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    switch (x)
    {
      case 11: fwStarted(); break;
      case 12: fwStopped(); break;
    }
    return super.fw(x, a, b, c, d);
  }

  // The worker is created only when a connection service exists and is not in fatal fault.
  // Otherwise no worker is made, so after a first start the field stays null and posted
  // generateNewToken actions are silently dropped.
  protected void fwStarted()
  {
    final BCloudConnectionService ccs = (BCloudConnectionService) getConnectionService().orElse(null);
    if (ccs == null || ccs.isFatalFault())
    {
      return;
    }

    // With a single thread, posted generations run one at a time in submission order. The thread
    // is named so it can be told apart in logs and thread dumps.
    worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
    {
      @Override
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(r);
        t.setName("cloudLinkAzure.AzureSasAuthenticator");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
      }
    });
  }

  protected void fwStopped()
  {
    if (worker != null)
    {
      // shutdownNow tries to interrupt a generation that is running and discards any that are
      // queued.
      worker.shutdownNow();
    }
  }

  // generateNewToken runs on the worker rather than through the default dispatch, and no future is
  // returned. Without a worker (no connection service, or it is in fatal fault) nothing runs. All
  // other actions go to super.
  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    if (generateNewToken.equals(action))
    {
      if (worker != null)
      {
        // The work is handed off asynchronously, so a failure inside doGenerateNewToken is
        // recorded by error() and never reported to the caller that posted it.
        worker.execute(this::doGenerateNewToken);
      }
      return null;
    }
    return super.post(action, argument, cx);
  }

  @Override
  public void started()
  {
    // Resumes the renewal schedule after a restart, but only inside a station and only when a
    // token has been stored. Otherwise no ticket is scheduled here, and the first token comes from
    // another call such as generateNewToken or getConnectionInfo.
    if (Sys.isStation() && getCurrentToken().getTokenStored())
    {
      scheduleNewTokenGen();
    }
  }

  public void doSetupFromConnectionString(BString connectionString)
  {
    // The call is ignored while the component is not running. Any exception from parsing or
    // storing is logged and recorded in lastError and lastErrorTime rather than thrown to the
    // invoker.
    if (!isRunning())
    {
      return;
    }

    try
    {
      setupFromAzureConnectionString(connectionString.getString());
    }
    catch (Exception e)
    {
      error(String.format("Failed to setup new SAS token because: %s", e.getMessage()), e);
    }
  }

  private void setupFromAzureConnectionString(final String connectionString) throws AzureSasException
  {
    // The API version is taken from the current parameters and is never overwritten. Only the
    // host, device ID, user name and shared access key are copied from the parsed result.
    AzureSasTokenParameters parameters = AzureIotSasTokenUtils.getParametersForConnectionString(connectionString, getTokenParameters().getApiVersion());
    getTokenParameters().setAzureHost(parameters.getAzureHost());
    getTokenParameters().setAzureDeviceId(parameters.getAzureDeviceId());
    getTokenParameters().setUserName(parameters.getUserName());
    getTokenParameters().setSharedAccessKey(parameters.getSharedAccessKey());
    // The parameters are persisted under the handle key before generateNewToken runs, because
    // generation validates and signs using that same key.
    getTokenParameters().store(getKeyRingStoreKey());

    // systemId always follows the device ID. The message is logged only when the value actually
    // changes.
    if (!getSystemId().equals(getTokenParameters().getAzureDeviceId()))
    {
      log.info(() -> String.format("Updating Azure Sas Authenticator systemId from %s to %s due to new connection string", getSystemId(), getTokenParameters().getAzureDeviceId()));
    }
    setSystemId(getTokenParameters().getAzureDeviceId());
    // Going through the generateNewToken action means the new parameters produce both a token and
    // a fresh renewal schedule.
    generateNewToken();
  }

  public void doGenerateNewToken()
  {
    log.info("Generating new SAS token");
    try
    {
      // The privileged block makes key-ring access be checked against this code's permissions, not
      // the caller's. If validate or generateSasToken throws, currentToken is left unchanged and
      // this call schedules no new ticket, so automatic renewal stops until another generation is
      // requested.
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
        getTokenParameters().validate(getKeyRingStoreKey());
        setCurrentToken(AzureIotSasTokenUtils.generateSasToken(getTokenParameters(), getKeyRingStoreKey()));
        // Rescheduling comes after setCurrentToken so the next run time is computed from the new
        // token's expiry.
        scheduleNewTokenGen();
        log.info("Generated new SAS token");
        return null;
      });
    }
    catch (Exception e)
    {
      error(String.format("Failed to generate new SAS token because: %s", e.getMessage()), e);
    }
  }

  // Contributes no encoder properties. In this class, credentials reach cloud link only through
  // getConnectionInfo.
  @Override
  public void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps)
  {
  }

  @Override
  public Map<String, Object> getPlatformProperties()
  {
    return Collections.emptyMap();
  }

  @Override
  public boolean canAuthenticate()
  {
    try
    {
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        // Checks only that the parameters pass validation under the handle string, the same key
        // getKeyRingStoreKey returns. It does not check whether a token exists or is still valid.
        getTokenParameters().validate(getHandle().toString());
        return null;
      });
      return true;
    }
    catch (Exception any)
    {
      // The message is logged at FINE, and the exception is attached as the thrown value only when
      // FINEST logging is enabled.
      log.log(Level.FINE, log.isLoggable(Level.FINEST) ? any : null, () -> String.format("Could not validate token parameters for authentication check: %s", any));
      return false;
    }
  }

  @Override
  public boolean isRegistered() { return true; }

  @Override
  public final Map<String, IValueWrapper<?>> getConnectionInfo(String id)
  {
    final NiagaraBasicPermission getConnectionStringPermission = new NiagaraBasicPermission("CLOUD_GET_CONNECTION_INFORMATION");
    SecurityManager sm = System.getSecurityManager();
    // Returns an empty map when no security manager is installed or the component is not
    // operational. Otherwise checkPermission throws SecurityException, before any credential is
    // read, if the caller lacks CLOUD_GET_CONNECTION_INFORMATION.
    if (sm == null || !isOperational())
    {
      return Collections.emptyMap();
    }
    sm.checkPermission(getConnectionStringPermission);

    Map<String, IValueWrapper<?>> connectionMap = new HashMap<>();
    // Parameters that fail validation also yield an empty map.
    if (canAuthenticate())
    {
      String storeValue = AccessController.doPrivileged((PrivilegedAction<String>) () -> getCurrentToken().getStoreValue());
      if (storeValue == null || storeValue.isEmpty())
      {
        log.fine("Refreshing SAS Token for Azure Authenticator");
        // A missing or empty token triggers a generation that runs synchronously on the calling
        // thread, not on the worker. The caller waits for signing, and the token is then read
        // again.
        doGenerateNewToken();
        storeValue = AccessController.doPrivileged((PrivilegedAction<String>) () -> getCurrentToken().getStoreValue());
      }

      if (storeValue == null)
      {
        log.warning("SAS Authenticator cannot populate connection info: SAS Token store value is null");
      }
      else
      {
        // Each format string is a template with a single %s for the host name below. The token is
        // wrapped in a PasswordWrapper so it travels as a BPassword, not as a plain string.
        connectionMap.put("sslHostFormatString", new StringWrapper("ssl://%s"));
        connectionMap.put("wsHostFormatString", new StringWrapper("wss://%s/$iothub/websocket?iothub-no-client-cert=true"));
        connectionMap.put("hostName", new StringWrapper(getTokenParameters().getAzureHost()));
        connectionMap.put("clientId", new StringWrapper(getTokenParameters().getAzureDeviceId()));
        connectionMap.put("id", new StringWrapper(getTokenParameters().getUserName()));
        connectionMap.put("token", new PasswordWrapper(BPassword.make(storeValue)));
      }
    }

    return connectionMap;
  }

  @Override
  public String getCertificate(String id)
  {
    // This authenticator has no certificate to supply, so every call throws.
    throw new UnsupportedOperationException("Cannot get certificate");
  }

  private String getKeyRingStoreKey()
  {
    // The handle string keys both the storage and the validation and signing of the parameters,
    // which ties the stored secret to this component instance.
    return getHandle().toString();
  }

  private void scheduleNewTokenGen()
  {
    // Any pending ticket is cancelled first, so only one ticket from this method is pending at a
    // time.
    if (regenTicket != null && !regenTicket.isExpired())
    {
      regenTicket.cancel();
    }

    // Example: a token expiring at 12:00 with the default 15-minute advanceRenewal gives 11:45. If
    // it is already 11:50, the time falls back to now plus newTokenDelay, which is 11:50:05 with
    // the default 5 seconds, so the run is never scheduled in the past.
    BAbsTime nextRegenTime = getCurrentToken().getNextExpiryTime().subtract(getAdvanceRenewal());
    if (nextRegenTime.isBefore(BAbsTime.now()))
    {
      nextRegenTime = BAbsTime.now().add(getNewTokenDelay());
    }
    else
    {
      // Even when the computed time lies ahead, a missing or empty token value pulls regeneration
      // forward to the short delay, because there is nothing usable to connect with.
      String token = getCurrentToken().getStoreValue();
      if (token == null || token.isEmpty())
      {
        nextRegenTime = BAbsTime.now().add(getNewTokenDelay());
      }
    }

    log.info(String.format("Scheduled next SAS token generation at %s", nextRegenTime.toString(BFacets.make("showMilliseconds", true))));
    // The ticket fires the generateNewToken action on this component. The ticket is kept so the
    // next call can cancel it.
    regenTicket = Clock.schedule(this, nextRegenTime, generateNewToken, null);
  }

  private void error(String message, Exception e)
  {
    // Failures in background generation are logged at SEVERE and also shown on the component
    // through lastError and lastErrorTime.
    log.log(Level.SEVERE, message, e);
    setLastError(message);
    setLastErrorTime(BAbsTime.now());
  }

  private static final Logger log = Logger.getLogger("cloudLinkAzure.auth");
  // Holds the last ticket from scheduleNewTokenGen, or null before the first schedule.
  private Clock.Ticket regenTicket;
  // Null until fwStarted creates it.
  private ScheduledExecutorService worker;

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public final static Property authenticatorId = newProperty(1, BString.make(AUTH_PLATFORM_TYPE_AZURE_SAS), null);

  public BSslTlsEnum getSslVersion() { return (BSslTlsEnum)get(sslVersion); }
  public void setSslVersion(BSslTlsEnum v) { set(sslVersion, v, null); }
  public final static Property sslVersion = newProperty(0, BSslTlsEnum.tlsv1_2, BFacets.make("security", BBoolean.TRUE));

  public BRelTime getNewTokenDelay() { return (BRelTime)get(newTokenDelay); }
  public void setNewTokenDelay(BRelTime v) { set(newTokenDelay, v, null); }
  // Ranges from 0 to 60 seconds. scheduleNewTokenGen uses it when the computed renewal time has
  // passed or no token value is held.
  public final static Property newTokenDelay = newProperty(0, BRelTime.makeSeconds(5), BFacets.make(BFacets.make(BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("second")), BFacets.make(BFacets.MIN, BRelTime.makeSeconds(0))), BFacets.make(BFacets.MAX, BRelTime.makeSeconds(60))));

  /**
   * advanceRenewal defines how long before a new SAS token is needed should a new be
   * generated. The default value will generate a new token at the last 15 minutes of the life
   * of the token
   */
  public BRelTime getAdvanceRenewal() { return (BRelTime)get(advanceRenewal); }
  public void setAdvanceRenewal(BRelTime v) { set(advanceRenewal, v, null); }
  // Ranges from 0 to 1 hour. A value of 0 schedules renewal exactly at the token's expiry time.
  public final static Property advanceRenewal = newProperty(0, BRelTime.makeMinutes(15), BFacets.make(BFacets.make(BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("minute")), BFacets.make(BFacets.MIN, BRelTime.makeSeconds(0))), BFacets.make(BFacets.MAX, BRelTime.makeHours(1))));

  public String getLastError() { return getString(lastError); }
  public void setLastError(String v) { setString(lastError, v, null); }
  public final static Property lastError = newProperty(65, BString.DEFAULT, null);

  public BAbsTime getLastErrorTime() { return (BAbsTime)get(lastErrorTime); }
  public void setLastErrorTime(BAbsTime v) { set(lastErrorTime, v, null); }
  public final static Property lastErrorTime = newProperty(65, BAbsTime.DEFAULT, null);

  public BAzureSasTokenParameters getTokenParameters() { return (BAzureSasTokenParameters)get(tokenParameters); }
  public void setTokenParameters(BAzureSasTokenParameters v) { set(tokenParameters, v, null); }
  // Filled by setupFromAzureConnectionString and persisted with store() under the handle key.
  public final static Property tokenParameters = newProperty(0, new BAzureSasTokenParameters(), null);

  public BAzureIotSasToken getCurrentToken() { return (BAzureIotSasToken)get(currentToken); }
  public void setCurrentToken(BAzureIotSasToken v) { set(currentToken, v, null); }
  // Replaced on each successful generation. Its next expiry time drives scheduleNewTokenGen.
  public final static Property currentToken = newProperty(0, new BAzureIotSasToken(), null);

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void generateNewToken() { invoke(generateNewToken, null, null); }
  // Fired by Clock tickets and by setupFromAzureConnectionString. When the action is posted, it
  // runs on the worker, as set out in post.
  public final static Action generateNewToken = newAction(16, null);

  public void setupFromConnectionString(BString connectionString) { invoke(setupFromConnectionString, connectionString, null); }
  public final static Action setupFromConnectionString = newAction(0, BString.DEFAULT ,null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAzureSasAuthenticator.class);

  // Reports only this class's own type as its service type.
  @Override
  public Type[] getServiceTypes() { return new Type[] {TYPE}; }

}
