package com.tridium.cloudLink.forge.channel;

import static com.tridium.cloudLink.CloudLinkConstants.AUTH_PLATFORM_TYPE_FEDERATED;
import static com.tridium.cloudLink.CloudLinkConstants.CLOUD_LINK_TRANSPORT_HTTP;

import com.tridium.cloudLink.auth.BFederatedIdentityAuthenticator;
import com.tridium.cloudLink.backup.BackupJobState;
import com.tridium.cloudLink.channel.BChannelConfig;
import com.tridium.cloudLink.channel.BIBackupChannelConfig;
import com.tridium.cloudLink.channel.BMonoTransportChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BForgeBackupChannelConfig
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "transportInformation",
  type = "BTransportConfig",
  defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED)",
  flags = 1,
  override = true
)
public class BForgeBackupChannelConfig extends BMonoTransportChannelConfig implements IForgeChannelConfig, BIBackupChannelConfig// MonoTransport config
{
/*-
 class BForgeBackupChannelConfig 
 {
   properties
   {
     transportInformation : BTransportConfig = new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED)
       {
         override(
           flags { readonly }
         )
       }
   }
 }
 */

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Property "transportInformation"
////////////////////////////////////////////////////////////////
  
    /**
     * Slot for the {@code transportInformation} property.
     * @see com.tridium.cloudLink.channel.BMonoTransportChannelConfig#getTransportInformation
     * @see com.tridium.cloudLink.channel.BMonoTransportChannelConfig#setTransportInformation
     */
  public static final Property transportInformation = newProperty(1, new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeBackupChannelConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

private static final String CHANNEL_CONFIG_STRING = "Backup Channel Config: HTTP";
private static final String ENCRYPTION_ALGORITHM = "AES-256";

  /**
   * Returns platform type.
   */
  @Override
  public String getPlatformType()
  {
    return "Forge";
  }

  /**
   * Returns the system id of the federated identity authenticator as this system's GUID.
   */
  @Override
  public String getSystemGuid()
  {
    // Passing null asks for the authenticator without naming a transport. The cast expects the
    // federated identity authenticator that matches the default transport, and any other
    // authenticator type makes this throw ClassCastException.
    BFederatedIdentityAuthenticator auth = (BFederatedIdentityAuthenticator)getAuthenticator(null);
    return auth.getSystemId();
  }

  /**
   * Tries to replace this Forge config with cloudLinkNcs:NcsBackupChannelConfig. On any failure it
   * logs at info and returns this, so the caller always receives a config and the old one stays in
   * use.
   */
  @Override
  protected BChannelConfig checkMigration()
  {
    try
    {
      BChannelConfig config = (BChannelConfig)BTypeSpec.make("cloudLinkNcs:NcsBackupChannelConfig").getInstance();
      // A copy is set because the current transport value is still a child of this config.
      config.set("transportInformation", getTransportInformation().newCopy());
      log.fine("Returning migrated backup channel config:" + config);
      return config;
    }
    catch (Exception configMigrationFailure)
    {
      log.info("Unable to migrate Forge Backup Channel Config: " + configMigrationFailure);
    }
    return this;
  }

  /**
   * Returns Forge backup task metadata.
   *
   * @param state The current state of the backup job.
   * @param cx a Context instance.
   */
  @Override
  public Map<String, String> getMetadata(BackupJobState state, Context cx)
  {
    // Forge adds no backup metadata. A new empty mutable map is returned on each call.
    final Map<String, String> metadata = new HashMap<>();
    return metadata;
  }

  /**
   * Returns Forge backup task request properties.
   */
  public Map<String, Object> getRequestProps()
  {
    // No request properties are added. Each call returns a fresh empty map.
    HashMap<String, Object> props = new HashMap<>();
    return props;
  }

/**
   * Return a string representation of this object.
   *
   * @param cx a Context instance.
   * @return a fully formed constant display string for this channel config type.
   */
  @Override
  public String toString(Context cx)
  {
    return CHANNEL_CONFIG_STRING;
  }

// Private Class Variables

  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");
}
