package com.tridium.cloudLink.ncs.channel;

import static com.tridium.cloudLink.CloudLinkConstants.AUTH_PLATFORM_TYPE_FEDERATED;
import static com.tridium.cloudLink.CloudLinkConstants.CLOUD_LINK_TRANSPORT_HTTP;

import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.backup.BackupJobState;
import com.tridium.cloudLink.channel.BIBackupChannelConfig;
import com.tridium.cloudLink.channel.BMonoTransportChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.forge.channel.IForgeChannelConfig;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNcsBackupChannelConfig contains all the channel information for uploading
 * backups to the cloud.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "transportInformation",
  type = "BTransportConfig",
  defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED)",
  flags = Flags.READONLY,
  override = true
)
public class BNcsBackupChannelConfig
  extends BMonoTransportChannelConfig
  implements IForgeChannelConfig, BIBackupChannelConfig
{
/*-
 class BNcsBackupChannelConfig
{
-*/
/*+
 ------------BEGIN AUTO GENERATED CODE--------------
+*/
//region Properties and Actions

////////////////////////////////////////////////////////////////
// Property "transportInformation"
////////////////////////////////////////////////////////////////
  
  
  /**
   * Slot for the {@code transportInformation} property.
   */
  public static final Property transportInformation = newProperty(Flags.READONLY, new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED), null);

//endregion Property "transportInformation"


//endregion Properties and Actions


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  /**
   * This type's {@code Type}  singleton instance.
   */
  public static final Type TYPE = Sys.loadType(BNcsBackupChannelConfig.class);

/*+
 ------------END AUTO GENERATED CODE---------------
+*/
  private static final String CHANNEL_CONFIG_STRING = "Backup Channel Config: HTTP";
  /**
   * Sent as the "algorithm" metadata entry of every backup, which NcsHttpEndBackupHandler copies
   * into the end-backup request body.
   */
  private static final String ENCRYPTION_ALGORITHM = "AES-256";

  /**
   * Get the platform type for this channel config, "NCS" in this case.
   **/
  @Override
  public String getPlatformType()
  {
    return "NCS";
  }

  /**
   * Get the system GUID, the system id of the authenticator.
   * @return String.
   */
  @Override
  public String getSystemGuid()
  {
    // The cast relies on the authenticator being a BFederatedIdentityAuthenticator, as the default
    // transportInformation sets up with AUTH_PLATFORM_TYPE_FEDERATED; any other authenticator
    // throws ClassCastException here.
    return ((BFederatedIdentityAuthenticator) getAuthenticator(null)).getSystemId();
  }

  /**
   * Get the backup metadata.
   *
   * @param state The backup state.
   * @param cx The context.
   * @return Map of the metadata.
   */
  @Override
  public Map<String, String> getMetadata(BackupJobState state, Context cx)
  {
    Map<String, String> metadata = new HashMap<>();
    // The initiator is the context user's name. When the context or its user is null it becomes an
    // empty string, so the "initiator" key is always present.
    metadata.put("initiator",cx!=null?cx.getUser()!=null?cx.getUser().getUsername():"":"");
    metadata.put("notes",state.getNotes());
    // These three keys must match the ones NcsHttpEndBackupHandler reads back from the upload
    // request metadata.
    metadata.put("algorithm", ENCRYPTION_ALGORITHM);
    return metadata;
  }

  /**
   * Returns properties for HTTP requests.
   *
   * @return map of properties.
   */
  public Map<String, Object> getRequestProps()
  {
    final Map<String, Object> props = new HashMap<>();
    // The authenticator fills in its properties under this code's privileges rather than the
    // caller's. It may add a "cert-alias" entry, which the backup handlers remove and pass on
    // separately.
    AccessController.doPrivileged(
      (PrivilegedAction<Void>) () -> {
        getAuthenticator(null).addMessageHandlerProperties(getTransport(null), null, props);
        return null;
      });
    // A new id is made on every call, so each handler that fetches request properties tags its
    // requests with its own id. It is logged at FINE so that requests can be matched against it.
    String correlationId = UUID.randomUUID().toString();
    log.fine(() -> "CorrelationId: " + correlationId);
    props.put("X-Correlation-Id", correlationId);
    return props;
  }

  /**
   * Return the channel name.
   */
  @Override
  public String toString(Context cx)
  {
    return CHANNEL_CONFIG_STRING;
  }

  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");
}
