package com.tridium.cloudLink.forge.channel;

import static com.tridium.cloudLink.CloudLinkConstants.AUTH_PLATFORM_TYPE_FEDERATED;
import static com.tridium.cloudLink.CloudLinkConstants.CLOUD_LINK_TRANSPORT_AMQP;
import static com.tridium.cloudLink.CloudLinkConstants.CLOUD_LINK_TRANSPORT_HTTP;
import static com.tridium.cloudLink.forge.ForgeConstants.AUTH_PLATFORM_TYPE_RPK;
import static com.tridium.cloudLink.forge.ForgeConstants.FILE_UPLOAD_DEFAULT_MESSAGE_SIZE;
import static com.tridium.cloudLink.forge.ForgeConstants.IOT_HUB_2_SERVICE;

import com.tridium.cloudLink.channel.BIHistoryChannelConfig;
import com.tridium.cloudLink.channel.BMultiTransportChannelConfig;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.file.IUploadChannelConfig;
import com.tridium.cloudLink.forge.auth.BAbstractForgeAuthenticator;
import com.tridium.cloudLink.history.BHistoryUpdateMode;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.IGetHistoriesHandler;
import com.tridium.cloudLink.msg.IGetLastTimestampsHandler;
import com.tridium.cloudLink.msg.ISendBulkHistoriesHandler;
import com.tridium.cloudLink.msg.ISendHistoriesHandler;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BForgeHistoryChannelConfig
 *
 */
@NiagaraType
@NiagaraProperties(
  {
    // Worked defaults and limits: backfillRecordThreshold defaults to 500,000 with a floor of
    // 100,000. backfillReconnectMinTime defaults to 21,600,000 ms (6 hours) with a floor of
    // 7,200,000 ms (2 hours). backfillFileUploadTimeout defaults to its own 15-minute minimum, so
    // it can only be raised, up to 1 hour. Flag 1 marks readonly, 3 marks transient and readonly,
    // and 5 marks hidden and readonly, matching the slot declaration. lastTimestampIdLimit stays
    // within 500 to 13,000, with a default of 2000.
    @NiagaraProperty(
      name = "amqpTransport",
      type = "BTransportConfig",
      defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_AMQP, AUTH_PLATFORM_TYPE_RPK)",
      flags = 1
    ),
    @NiagaraProperty(
      name = "httpTransport",
      type = "BTransportConfig",
      defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED)",
      flags = 1
    ),
    @NiagaraProperty(
      name = "fileTransport",
      type = "BTransportConfig",
      defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_RPK, FILE_UPLOAD_DEFAULT_MESSAGE_SIZE)",
      flags = 1
    ),

    // Backfill properties
    @NiagaraProperty(
      name = "backfillRecordThreshold",
      type = "int",
      defaultValue = "500000",
      facets = @Facet(name = "BFacets.MIN", value = "100000")
    ),
    @NiagaraProperty(
      name = "backfillReconnectMinTime",
      type = "BRelTime",
      defaultValue = "BRelTime.make(21_600_000L)",
      facets = @Facet(name = "BFacets.MIN", value = "BRelTime.make(7_200_000L)")
    ),
    @NiagaraProperty(
      name = "backfillFileUploadTimeout",
      type = "BRelTime",
      defaultValue = "BRelTime.makeMinutes(15)",
      facets = {
        @Facet(name = "BFacets.MIN", value = "BRelTime.makeMinutes(15)"),
        @Facet(name = "BFacets.MAX", value = "BRelTime.makeHours(1)")
      }
    ),
    @NiagaraProperty(
      name = "backfillStatus",
      type = "BString",
      defaultValue = "BString.DEFAULT",
      flags = 3,
      facets = @Facet(name = "BFacets.MULTI_LINE", value = "BBoolean.TRUE")
    ),

    @NiagaraProperty(
      name = "updateMode",
      type = "BHistoryUpdateMode",
      defaultValue = "BHistoryUpdateMode.PubSub",
      flags = 5
    ),
    @NiagaraProperty(
      name = "cloudIdRequired",
      type = "BBoolean",
      defaultValue = "BBoolean.TRUE",
      flags = 5
    ),
    @NiagaraProperty(
      name = "onboarding",
      type = "boolean",
      flags = 1,
      defaultValue = "true",
      facets = {
        @Facet(
          name = "BFacets.TRUE_TEXT",
          value = "BString.make(\"%lexicon(cloudLinkForge:historyChannelConfig.onboarding.true)%\")"
        ),
        @Facet(
          name = "BFacets.FALSE_TEXT",
          value = "BString.make(\"%lexicon(cloudLinkForge:historyChannelConfig.onboarding.false)%\")"
        )
      }
    ),
    @NiagaraProperty(
      name = "lastTimestampIdLimit",
      type = "int",
      defaultValue = "2000",
      flags = 5,
      facets = {
        @Facet(name = "BFacets.MIN", value = "500"),
        @Facet(name = "BFacets.MAX", value = "13000")
      }
    ),
    @NiagaraProperty(
      name = "connectionInfoName",
      type = "BString",
      defaultValue = "BString.make(IOT_HUB_2_SERVICE)",
      flags = 5
    )
  }
)
public class BForgeHistoryChannelConfig extends BMultiTransportChannelConfig
                                         implements BIHistoryChannelConfig, IForgeChannelConfig, IUploadChannelConfig
{
/*-
 class BForgeHistoryChannelConfig extends BMultiTransportChannelConfig

 {
   properties
   {
     amqpTransport : BTransportConfig = new BTransportConfig(CLOUD_LINK_TRANSPORT_AMQP, AUTH_PLATFORM_TYPE_RPK) { readonly }
     httpTransport : BTransportConfig = new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED) { readonly }
     fileTransport : BTransportConfig = new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_RPK, FILE_UPLOAD_DEFAULT_MESSAGE_SIZE) { readonly }
   }

   // Backfill properties
   backfillRecordThreshold : int = 500000 {min:100000}
   backfillReconnectMinTime : BRelTime = BRelTime.make(21_600_000L) {min:BRelTime.make(7_200_000L)}
   backfillFileUploadTimeout : BRelTime = BRelTime.makeMinutes(15) {minValue:BRelTime.makeMinutes(15), maxValue:BRelTime.makeHours(1)}
   backfillStatus : BString = BString.DEFAULT { transient, readonly, multiLine }

   updateMode : BHistoryUpdateMode = BHistoryUpdateMode.PubSub {hidden, readonly}
   cloudIdRequired : BBoolean = BBoolean.TRUE {hidden, readonly}

   onboarding : boolean = true { readonly, trueText:"%lexicon(cloudLinkForge:historyChannelConfig.onboarding.true)%", falseText:"%lexicon(cloudLinkForge:historyChannelConfig.onboarding.false)%" }

   // Amount of possible "unique" cloudId that can be used to order histories when calculating lastTimestamps.
   lastTimestampIdLimit : int = 2000 {hidden, readonly, minValue:500, maxValue:13000}

   // Name of connection info block to be used for hub connection.
   connectionInfoName : BString = BString.make(IOT_HUB_2_SERVICE) {hidden, readonly}

 }
*/


  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "amqpTransport"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code amqpTransport} property.
   * @see #getAmqpTransport
   * @see #setAmqpTransport
   */
  public static final Property amqpTransport = newProperty(1, new BTransportConfig(CLOUD_LINK_TRANSPORT_AMQP, AUTH_PLATFORM_TYPE_RPK), null);

  /**
   * Get the {@code amqpTransport} property.
   * @see #amqpTransport
   */
  public BTransportConfig getAmqpTransport() { return (BTransportConfig)get(amqpTransport); }

  /**
   * Set the {@code amqpTransport} property.
   * @see #amqpTransport
   */
  public void setAmqpTransport(BTransportConfig v) { set(amqpTransport, v, null); }

////////////////////////////////////////////////////////////////
// Property "httpTransport"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code httpTransport} property.
   * @see #getHttpTransport
   * @see #setHttpTransport
   */
  public static final Property httpTransport = newProperty(1, new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_FEDERATED), null);

  /**
   * Get the {@code httpTransport} property.
   * @see #httpTransport
   */
  public BTransportConfig getHttpTransport() { return (BTransportConfig)get(httpTransport); }

  /**
   * Set the {@code httpTransport} property.
   * @see #httpTransport
   */
  public void setHttpTransport(BTransportConfig v) { set(httpTransport, v, null); }

////////////////////////////////////////////////////////////////
// Property "fileTransport"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code fileTransport} property.
   * @see #getFileTransport
   * @see #setFileTransport
   */
  public static final Property fileTransport = newProperty(1, new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_RPK, FILE_UPLOAD_DEFAULT_MESSAGE_SIZE), null);

  /**
   * Get the {@code fileTransport} property.
   * @see #fileTransport
   */
  public BTransportConfig getFileTransport() { return (BTransportConfig)get(fileTransport); }

  /**
   * Set the {@code fileTransport} property.
   * @see #fileTransport
   */
  public void setFileTransport(BTransportConfig v) { set(fileTransport, v, null); }

////////////////////////////////////////////////////////////////
// Property "backfillRecordThreshold"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code backfillRecordThreshold} property.
   * @see #getBackfillRecordThreshold
   * @see #setBackfillRecordThreshold
   */
  public static final Property backfillRecordThreshold = newProperty(0, 500000, BFacets.make("min", 100000));

  /**
   * Get the {@code backfillRecordThreshold} property.
   * @see #backfillRecordThreshold
   */
  public int getBackfillRecordThreshold() { return getInt(backfillRecordThreshold); }

  /**
   * Set the {@code backfillRecordThreshold} property.
   * @see #backfillRecordThreshold
   */
  public void setBackfillRecordThreshold(int v) { setInt(backfillRecordThreshold, v, null); }

////////////////////////////////////////////////////////////////
// Property "backfillReconnectMinTime"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code backfillReconnectMinTime} property.
   * @see #getBackfillReconnectMinTime
   * @see #setBackfillReconnectMinTime
   */
  public static final Property backfillReconnectMinTime = newProperty(0, BRelTime.make(21_600_000L), BFacets.make("min", BRelTime.make(7_200_000L)));

  /**
   * Get the {@code backfillReconnectMinTime} property.
   * @see #backfillReconnectMinTime
   */
  public BRelTime getBackfillReconnectMinTime() { return (BRelTime)get(backfillReconnectMinTime); }

  /**
   * Set the {@code backfillReconnectMinTime} property.
   * @see #backfillReconnectMinTime
   */
  public void setBackfillReconnectMinTime(BRelTime v) { set(backfillReconnectMinTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "backfillFileUploadTimeout"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code backfillFileUploadTimeout} property.
   * @see #getBackfillFileUploadTimeout
   * @see #setBackfillFileUploadTimeout
   */
  public static final Property backfillFileUploadTimeout = newProperty(0, BRelTime.makeMinutes(15), BFacets.make(BFacets.make("min", BRelTime.makeMinutes(15)), BFacets.make("max", BRelTime.makeHours(1))));

  /**
   * Get the {@code backfillFileUploadTimeout} property.
   * @see #backfillFileUploadTimeout
   */
  public BRelTime getBackfillFileUploadTimeout() { return (BRelTime)get(backfillFileUploadTimeout); }

  /**
   * Set the {@code backfillFileUploadTimeout} property.
   * @see #backfillFileUploadTimeout
   */
  public void setBackfillFileUploadTimeout(BRelTime v) { set(backfillFileUploadTimeout, v, null); }

////////////////////////////////////////////////////////////////
// Property "backfillStatus"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code backfillStatus} property.
   * @see #getBackfillStatus
   * @see #setBackfillStatus
   */
  public static final Property backfillStatus = newProperty(3, BString.DEFAULT, BFacets.make("multiLine", BBoolean.TRUE));

  /**
   * Get the {@code backfillStatus} property.
   * @see #backfillStatus
   */
  public String getBackfillStatus() { return getString(backfillStatus); }

  /**
   * Set the {@code backfillStatus} property.
   * @see #backfillStatus
   */
  public void setBackfillStatus(String v) { setString(backfillStatus, v, null); }

////////////////////////////////////////////////////////////////
// Property "updateMode"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code updateMode} property.
   * @see #getUpdateMode
   * @see #setUpdateMode
   */
  public static final Property updateMode = newProperty(5, BHistoryUpdateMode.PubSub, null);

  /**
   * Get the {@code updateMode} property.
   * @see #updateMode
   */
  public BHistoryUpdateMode getUpdateMode() { return (BHistoryUpdateMode)get(updateMode); }

  /**
   * Set the {@code updateMode} property.
   * @see #updateMode
   */
  public void setUpdateMode(BHistoryUpdateMode v) { set(updateMode, v, null); }

////////////////////////////////////////////////////////////////
// Property "cloudIdRequired"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code cloudIdRequired} property.
   * @see #getCloudIdRequired
   * @see #setCloudIdRequired
   */
  public static final Property cloudIdRequired = newProperty(5, ((BBoolean)BBoolean.TRUE.as(BBoolean.class)).getBoolean(), null);

  /**
   * Get the {@code cloudIdRequired} property.
   * @see #cloudIdRequired
   */
  public boolean getCloudIdRequired() { return getBoolean(cloudIdRequired); }

  /**
   * Set the {@code cloudIdRequired} property.
   * @see #cloudIdRequired
   */
  public void setCloudIdRequired(boolean v) { setBoolean(cloudIdRequired, v, null); }

////////////////////////////////////////////////////////////////
// Property "onboarding"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code onboarding} property.
   * @see #getOnboarding
   * @see #setOnboarding
   */
  public static final Property onboarding = newProperty(1, true, BFacets.make(BFacets.make("trueText", BString.make("%lexicon(cloudLinkForge:historyChannelConfig.onboarding.true)%")), BFacets.make("falseText", BString.make("%lexicon(cloudLinkForge:historyChannelConfig.onboarding.false)%"))));

  /**
   * Get the {@code onboarding} property.
   * @see #onboarding
   */
  public boolean getOnboarding() { return getBoolean(onboarding); }

  /**
   * Set the {@code onboarding} property.
   * @see #onboarding
   */
  public void setOnboarding(boolean v) { setBoolean(onboarding, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastTimestampIdLimit"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code lastTimestampIdLimit} property.
   * @see #getLastTimestampIdLimit
   * @see #setLastTimestampIdLimit
   */
  public static final Property lastTimestampIdLimit = newProperty(5, 2000, BFacets.make(BFacets.make("min", 500), BFacets.make("max", 13000)));

  /**
   * Get the {@code lastTimestampIdLimit} property.
   * @see #lastTimestampIdLimit
   */
  public int getLastTimestampIdLimit() { return getInt(lastTimestampIdLimit); }

  /**
   * Set the {@code lastTimestampIdLimit} property.
   * @see #lastTimestampIdLimit
   */
  public void setLastTimestampIdLimit(int v) { setInt(lastTimestampIdLimit, v, null); }

////////////////////////////////////////////////////////////////
// Property "connectionInfoName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code connectionInfoName} property.
   * @see #getConnectionInfoName
   * @see #setConnectionInfoName
   */
  public static final Property connectionInfoName = newProperty(5, BString.make(IOT_HUB_2_SERVICE), null);

  /**
   * Get the {@code connectionInfoName} property.
   * @see #connectionInfoName
   */
  public String getConnectionInfoName() { return getString(connectionInfoName); }

  /**
   * Set the {@code connectionInfoName} property.
   * @see #connectionInfoName
   */
  public void setConnectionInfoName(String v) { setString(connectionInfoName, v, null); }

  public Type getType() { return TYPE; }
  // TYPE is loaded from this class, so getType reports the history config.
  public static final Type TYPE = Sys.loadType(BForgeHistoryChannelConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  //Private class variable for storing a fully formed constant display string for this channel config type.
  private static final String CHANNEL_CONFIG_STRING = "History Channel Config: AMQP/HTTP";

  /**
   * Initializes the configuration.
   */
  @Override
  public void descendantsStarted()
    throws Exception
  {
    // The base start-up runs first. The facet changes below are applied afterwards, each time this
    // method runs.
    super.descendantsStarted();

    // Modify AMQP facets
    BTransportConfig amqpTransportConfig = getAmqpTransport();
    // The existing facets are merged with a new MAX rather than replaced, so other facets on
    // maxMessageSize are kept and only the upper bound changes. AMQP messages are capped at
    // 2,000,000.
    BFacets amqpMaxMsgSizeFacets = amqpTransportConfig.getSlotFacets(BTransportConfig.maxMessageSize);
    // 2,000,000
    amqpTransportConfig.setFacets(BTransportConfig.maxMessageSize,
                                  BFacets.make(amqpMaxMsgSizeFacets, BFacets.make(BFacets.MAX,
                                                                                  BInteger.make(2000000))));

    // Modify file transport facets
    BTransportConfig fileTransport = getFileTransport();
    // This is the same merge for the file transport, but it sets a MIN: file uploads may not use a
    // maxMessageSize below 1,000,000. The AMQP cap and the file floor are independent, and each
    // transport keeps its own facets.
    BFacets fileMaxMsgSizeFacets = fileTransport.getSlotFacets(BTransportConfig.maxMessageSize);
    // 1,000,000
    fileTransport.setFacets(BTransportConfig.maxMessageSize,
                            BFacets.make(fileMaxMsgSizeFacets, BFacets.make(BFacets.MIN,
                                                                            BInteger.make(1000000))));

  }

  /**
   * Returns the Forge platform type.
   */
  @Override
  public String getPlatformType()
  {
    // This matches the "Forge" value returned by the factory and the backup config.
    return "Forge";
  }


  // Adds one rule to the inherited validation: the AMQP transport must use a Forge authenticator.
  // A failure is logged at INFO and appended to errBuf, not thrown.
  @Override
  public void validateConfiguration(String errPrefix, StringBuilder errBuf)
  {
    // Inherited checks run first. The Forge check below appends to the same errBuf, using ';' as
    // the separator.
    super.validateConfiguration(errPrefix, errBuf);
    // Forge history channel must always be configured with a Forge authenticator.
    if (!(getAuthenticator(getAmqpTransport()) instanceof BAbstractForgeAuthenticator))
    {
      // The message is built in a supplier, so it is only formatted when INFO logging is enabled.
      // Only the AMQP transport's authenticator is checked.
      log.info(() -> String.format("%s: %s %s", errPrefix, "History channel", "Invalid authenticator configured"));
      errBuf.append("Invalid authenticator configured").append(';');
    }
  }

  /**
   * Returns the system GUID of the Forge authenticator of the AMQP transport.
   */
  @Override
  public String getSystemGuid()
  {
    // Assumes the AMQP transport has a Forge authenticator, since validateConfiguration is where a
    // different type is reported. The GUID and the id below both come from the AMQP transport, not
    // the HTTP or file one.
    BAbstractForgeAuthenticator auth = (BAbstractForgeAuthenticator)getAuthenticator(getAmqpTransport()).as(BAbstractForgeAuthenticator.class);
    return auth.getSystemGuid();
  }

  @Override
  public String getSystemId()
  {
    // Unlike getSystemGuid, this needs no Forge-specific authenticator and reads the id from
    // whatever authenticator the AMQP transport uses.
    return getAuthenticator(getAmqpTransport()).getSystemId();
  }

  /**
   * Builds a map of operation types to transport configurations.
   */
  @Override
  protected void registerOps()
  {
    // The map is cleared first so a rebuild drops earlier entries, and each operation maps to the
    // transport object currently held in its slot.
    operationMap.clear();
    // File upload start, bulk history sends and upload end all go over the file transport, so a
    // bulk transfer uses one transport throughout.
    operationMap.put(IEndFileUploadHandler.getOperationId(), getFileTransport());
    // Last-timestamp queries and regular history sends use AMQP with RPK authentication.
    operationMap.put(IGetLastTimestampsHandler.getOperationId(), getAmqpTransport());
    // Reading histories back is the one operation on the federated HTTP transport.
    operationMap.put(IGetHistoriesHandler.getOperationId(), getHttpTransport());
    operationMap.put(ISendHistoriesHandler.getOperationId(), getAmqpTransport());
    operationMap.put(ISendBulkHistoriesHandler.getOperationId(), getFileTransport());
    operationMap.put(IStartFileUploadHandler.getOperationId(), getFileTransport());
  }

  /**
   * Returns requests properties for operation message.
   * @param operation The name for an operation message.
   * @return request properties
   */
  public Map<String, Object> getRequestProps(String operation)
  {
    // A new map is made per call, so properties from one request never carry into the next.
    HashMap<String, Object> props = new HashMap<>();
    // Some of these may require privilege.
    AccessController.doPrivileged(
      (PrivilegedAction<Void>)() ->
      {
        // The authenticator and the transport are both resolved from the operation, so the
        // properties follow the transport chosen in registerOps. The null context is passed on as
        // is.
        getAuthenticator(operation).
          addMessageHandlerProperties(getTransport(operation), null, props);
        return null;
      });
    // A random UUID is made per request. It is added after the authenticator's properties, so it
    // replaces any X-Correlation-Id the authenticator put in the map.
    String correlationId = UUID.randomUUID().toString();
    // This is logged at FINE only, and the supplier avoids building the string otherwise.
    log.fine(() -> "CorrelationId: " + correlationId);
    props.put("X-Correlation-Id", correlationId);
    return props;
  }

  /**
   * Returns a string representation of this object.
   *
   * @param cx a Context instance.
   * @return a fully formed constant display string for this channel config type.
   */
  @Override
  public String toString(Context cx)
  {
    // The value is constant for every context, so the display text is not localized.
    return CHANNEL_CONFIG_STRING;
  }

// Private Class Variables

  private static final Logger log = Logger.getLogger("cloudLink.channel.history");

} // class BForgeHistoryChannelConfig
