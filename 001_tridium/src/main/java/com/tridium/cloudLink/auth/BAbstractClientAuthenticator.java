package com.tridium.cloudLink.auth;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.transport.BAbstractTransport;
import com.tridium.cloudLink.util.IValueWrapper;

import java.util.Map;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * This is the base class for any services that are used for client authentication.
 * These are added under the {@link BCloudConnectionService} in the {@link BClientAuthenticatorsFolder}.
 *
 * A custom implementation for this is required if new authentication mechanisms
 * are to be added to the system.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "authenticatorId",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 1
  ),
  @NiagaraProperty(
    name = "systemId",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 257
  )
})
public abstract class BAbstractClientAuthenticator
  extends BAbstractService
{

  public final static Property authenticatorId = newProperty(1, BString.DEFAULT, null);
  public String getAuthenticatorId() { return getString(authenticatorId); }
  public void setAuthenticatorId(String v) { setString(authenticatorId, v, null); }

  public final static Property systemId = newProperty(257, BString.DEFAULT, null);
  public String getSystemId() { return getString(systemId); }
  public void setSystemId(String v) { setString(systemId, v, null); }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  // Adds this authenticator's settings to the properties used to build a transport's message
  // handler for the given audience.
  public abstract void addMessageHandlerProperties(BAbstractTransport transport, String audience, Map<String, Object> encoderProps);

  /**
   * Additional properties required to create a message handler may depend on the transport platform.
   */
  public abstract Map<String, Object> getPlatformProperties();

  public static final Type TYPE = Sys.loadType(BAbstractClientAuthenticator.class);

  // Authenticators may only be placed directly in a BClientAuthenticatorsFolder.
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BClientAuthenticatorsFolder;
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.make(lex.getText("AbstractClientAuthenticator.icon"));
  }

  public abstract boolean canAuthenticate();
  public abstract boolean isRegistered();

  /**
   * Returns connection information as a map of wrapped values.
   * The default implementation does not support this.
   */
  public Map<String, IValueWrapper<?>> getConnectionInfo(String id)
  {
    throw new UnsupportedOperationException("Cannot get connection information");
  }

  // The default implementation does not support this; authenticators that hold a certificate
  // override it.
  public String getCertificate(String id)
  {
    throw new UnsupportedOperationException("Cannot get certificate");
  }

  /**
   * Set the status flags based on the parents status as well as the service's enabled status.
   */
  @Override
  public final void updateStatus()
  {
    // Starting from the current bits keeps every flag other than DISABLED and FAULT unchanged.
    // With no enclosing connection service, the parent status is treated as ok.
    int newStatus = getStatus().getBits();
    BStatus parentStatus = getConnectionService()
        .map(ccs -> ccs.getStatus())
        .orElse(BStatus.ok);

    // Service's status depends on its enabled status and the status of the parent.
    if(!getEnabled() || parentStatus.isDisabled()) newStatus |= BStatus.DISABLED;
    else newStatus &= ~BStatus.DISABLED;

    // Conditional fault if the config is incorrect.
    if(isFatalFault() || configFault || parentStatus.isFault()) newStatus |= BStatus.FAULT;
    else newStatus &= ~BStatus.FAULT;

    // Skips setStatus when the computed bits equal the last ones written, avoiding redundant
    // status changes.
    if(oldStatus == newStatus) return;
    setStatus(BStatus.make(newStatus));
    oldStatus = newStatus;
    return;
  }

  /**
   * Get the parent cloud connection service
   */
  protected Optional<BCloudConnectionService> getConnectionService()
  {
    // Walks all ancestors, so the nearest BCloudConnectionService is found even when it is not the
    // direct parent. Returns empty if there is none.
    for (BComplex parent = getParent(); parent != null; parent = parent.getParent())
    {
      if (parent instanceof BCloudConnectionService)
      {
        return Optional.of((BCloudConnectionService) parent);
      }
    }
    return Optional.empty();
  }

  // When true, updateStatus sets FAULT.
  protected boolean configFault;

  private static final Lexicon lex = Lexicon.make("cloudLink");
  private int oldStatus;
}
