/*
 * Abstract channel configuration that adds a read-only authenticatorId and a configureTransports
 * action. When the component starts, it creates one BTransportConfig child for each transport that
 * the parent channel's connection service knows about, and then calls registerOps. The parent must
 * be a BAbstractClientChannel, because doConfigureTransports casts getParent() to that type
 * without checking.
 */
package com.tridium.cloudLink.channel;

import com.tridium.cloudLink.transport.BAbstractConnectedTransport;
import com.tridium.cloudLink.transport.BAbstractTransport;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(name = "authenticatorId", type = "BString", defaultValue = "BString.DEFAULT", flags = 1)
@NiagaraAction(name = "configureTransports")
public abstract class BMessageChannelConfig extends BMultiTransportChannelConfig {


  /**
   * Slot for the authenticatorId property.
   * Authenticator Id to be used.
   */
  public static final Property authenticatorId = newProperty(Flags.READONLY, BString.DEFAULT, null);


  /**
   * Slot for the configureTransports action.
   * Initialize transporType configs set on channelConfig
   */
  public static final Action configureTransports = newAction(0, null);

  /**
   * Get the authenticatorId property.
   * @see #authenticatorId
   */
  public String getAuthenticatorId() {
    return getString(authenticatorId);
  }


  /**
   * Set the authenticatorId property.
   * @see #authenticatorId
   */
  public void setAuthenticatorId(String v) {
    setString(authenticatorId, v, null);
  }


  /**
   * Invoke action configureTransports
   * @see #configureTransports
   */
  public void configureTransports() {
    invoke(configureTransports, null, null);
  }


  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BMessageChannelConfig.class);

  @Override
  public void started() {
    // Calls the action body directly, so the transport configs exist as soon as the component
    // starts.
    doConfigureTransports();
  }

  /**
   * If the parent channel has no connection service, nothing is added and registerOps is not
   * called.
   */
  public void doConfigureTransports() {
    ((BAbstractClientChannel) getParent()).getConnectionService().ifPresent(ccs -> {
      //set'em all
      for (BAbstractTransport transport : ccs.getTransports().getTransports()) {
        String transType = transport.getTransportType();
        // A child whose name is the transport type is kept as it is, so repeated calls add only
        // newly appeared transports.
        if (getProperty(transType) == null) {
          String authenticatorId = getAuthenticatorId();
          // A connected transport's own authenticatorId replaces this config's value for that
          // transport's entry.
          if (transport instanceof BAbstractConnectedTransport) {
            authenticatorId = ((BAbstractConnectedTransport)transport).getAuthenticatorId();
          }
          add(transType, new BTransportConfig(transport.getTransportType(), authenticatorId));
        }
      }

      // Runs after the loop even when no new config was added.
      registerOps();
    });
  }
}
