package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.channel.BTransportConfig;

import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BForgeHttpUploadChannelConfig provides configuration data/state for the file upload channel.
 *
 */
@NiagaraType
@NiagaraProperties
({
  // Overrides the inherited property so this channel defaults to HTTP with the RPK authenticator.
  // It is read-only, so the transport cannot be edited from the property sheet.
  @NiagaraProperty
  (
    name = "transportInformation",
    type = "BTransportConfig",
    defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_RPK)",
    flags = Flags.READONLY,
    override = true
  ),
  @NiagaraProperty
  (
    name = "uploadServiceName",
    type = "String",
    defaultValue = ""
  )
})
public class BForgeHttpUploadChannelConfig
  extends BForgeMonoTransportChannelConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "transportInformation"

  /**
   * Slot for the {@code transportInformation} property.
   * @see #getTransportInformation
   * @see #setTransportInformation
   */
  public static final Property transportInformation = newProperty(Flags.READONLY, new BTransportConfig("HTTP", "RpkAuthenticator"), null);

  //endregion Property "transportInformation"

  //region Property "uploadServiceName"

  /**
   * Slot for the {@code uploadServiceName} property.
   * @see #getUploadServiceName
   * @see #setUploadServiceName
   */
  public static final Property uploadServiceName = newProperty(0, "", null);

  /**
   * Get the {@code uploadServiceName} property.
   * @see #uploadServiceName
   */
  public String getUploadServiceName() { return getString(uploadServiceName); }

  /**
   * Set the {@code uploadServiceName} property.
   * @see #uploadServiceName
   */
  public void setUploadServiceName(String v) { setString(uploadServiceName, v, null); }

  //endregion Property "uploadServiceName"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeHttpUploadChannelConfig.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final String CHANNEL_CONFIG_STRING = "Upload Channel Config: HTTP";

  @Override
  public void validateConfiguration(String prefix, StringBuilder err)
  {
    // The label is only used in the log line written when the configured authenticator is not a
    // Forge authenticator. The shared check appends "Invalid authenticator configured;" to err.
    validateConfiguration(prefix, "JSON-LD Model File channel", err, log);
  }

  /**

   * Get the string representation for this configuration object.

   *

   * @return the toString for this configuration object.

   */

  @Override

  public String toString(Context cx)

  {

    // Fixed text for every context, so it never reflects the service name or the transport state.
    return CHANNEL_CONFIG_STRING;

  }

  // Passed into the shared validation so upload-channel messages are logged under this category.
  private static final Logger log = Logger.getLogger("cloudLink.channel.upload");

}
