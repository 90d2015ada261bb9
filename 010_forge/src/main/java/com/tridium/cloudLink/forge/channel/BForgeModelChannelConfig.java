package com.tridium.cloudLink.forge.channel;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.channel.BAbstractModelChannelConfig;
import com.tridium.cloudLink.channel.BModelChannel;
import com.tridium.cloudLink.channel.BTransportConfig;
import com.tridium.cloudLink.file.IUploadChannelConfig;
import com.tridium.cloudLink.forge.auth.BAbstractForgeAuthenticator;
import com.tridium.cloudLink.forge.model.BModelIdSourceState;
import com.tridium.cloudLink.model.BComponentExportPolicy;
import com.tridium.cloudLink.model.BModelExportPolicyContainer;
import com.tridium.cloudLink.msg.IEndFileUploadHandler;
import com.tridium.cloudLink.msg.ISendModelCloseHandler;
import com.tridium.cloudLink.msg.ISendModelEntitiesHandler;
import com.tridium.cloudLink.msg.ISendModelOpenHandler;
import com.tridium.cloudLink.msg.IStartFileUploadHandler;
import com.tridium.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.job.BJob;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BForgeModelChannelConfig provides the configuration for a model channel. In addition to FileUploadChannelConfig,
 * specifically designed for updating a model.
 *
 */
@NiagaraType
@NiagaraProperties
({
  // The generated default carries a 5,000,000 maximum message size for file uploads. A MIN of
  // 1,000,000 is added to it at start-up.
  @NiagaraProperty
  (
    name = "httpTransport",
    type = "BTransportConfig",
    defaultValue = "new BTransportConfig(CLOUD_LINK_TRANSPORT_HTTP, AUTH_PLATFORM_TYPE_RPK, FILE_UPLOAD_DEFAULT_MESSAGE_SIZE)",
    flags = Flags.READONLY
  ),
  @NiagaraProperty
  (
    name = "uploadModelFiles",
    type = "BBoolean",
    defaultValue = "BBoolean.TRUE"
  ),
  @NiagaraProperty
  (
    name = "deleteModelFiles",
    type = "BBoolean",
    defaultValue = "BBoolean.TRUE"
  ),
  @NiagaraProperty
  (
    name = "modelFileUploadTimeout",
    type = "BRelTime",
    defaultValue = "BRelTime.makeMinutes(15)",
    facets = {
      @Facet(name = "BFacets.MIN", value = "BRelTime.makeMinutes(15)"),
      @Facet(name = "BFacets.MAX", value = "BRelTime.makeHours(1)")
    }
  ),
  @NiagaraProperty
  (
    name = "pointIdSource",
    type = "BModelIdSourceState",
    defaultValue = "BModelIdSourceState.DEFAULT",
    flags = Flags.HIDDEN
  ),
  @NiagaraProperty
  (
    name = "exportId",
    type = "BInteger",
    defaultValue = "BInteger.DEFAULT",
    flags = Flags.HIDDEN
  ),
  @NiagaraProperty
  (
    name = "connectionInfoName",
    type = "BString",
    defaultValue = "BString.make(IOT_HUB_2_SERVICE)",
    flags = Flags.READONLY | Flags.HIDDEN
  )
})
public class BForgeModelChannelConfig
  extends BAbstractModelChannelConfig
  implements IForgeChannelConfig, IUploadChannelConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "httpTransport"

  /**
   * Slot for the {@code httpTransport} property.
   * @see #getHttpTransport
   * @see #setHttpTransport
   */
  public static final Property httpTransport = newProperty(Flags.READONLY, new BTransportConfig("HTTP", "RpkAuthenticator", 5000000), null);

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

  //endregion Property "httpTransport"

  //region Property "uploadModelFiles"

  /**
   * Slot for the {@code uploadModelFiles} property.
   * @see #getUploadModelFiles
   * @see #setUploadModelFiles
   */
  public static final Property uploadModelFiles = newProperty(0, BBoolean.TRUE.as(BBoolean.class).getBoolean(), null);

  /**
   * Get the {@code uploadModelFiles} property.
   * @see #uploadModelFiles
   */
  public boolean getUploadModelFiles() { return getBoolean(uploadModelFiles); }

  /**
   * Set the {@code uploadModelFiles} property.
   * @see #uploadModelFiles
   */
  public void setUploadModelFiles(boolean v) { setBoolean(uploadModelFiles, v, null); }

  //endregion Property "uploadModelFiles"

  //region Property "deleteModelFiles"

  /**
   * Slot for the {@code deleteModelFiles} property.
   * @see #getDeleteModelFiles
   * @see #setDeleteModelFiles
   */
  public static final Property deleteModelFiles = newProperty(0, BBoolean.TRUE.as(BBoolean.class).getBoolean(), null);

  /**
   * Get the {@code deleteModelFiles} property.
   * @see #deleteModelFiles
   */
  public boolean getDeleteModelFiles() { return getBoolean(deleteModelFiles); }

  /**
   * Set the {@code deleteModelFiles} property.
   * @see #deleteModelFiles
   */
  public void setDeleteModelFiles(boolean v) { setBoolean(deleteModelFiles, v, null); }

  //endregion Property "deleteModelFiles"

  //region Property "modelFileUploadTimeout"

  /**
   * Slot for the {@code modelFileUploadTimeout} property.
   * @see #getModelFileUploadTimeout
   * @see #setModelFileUploadTimeout
   */
  public static final Property modelFileUploadTimeout = newProperty(0, BRelTime.makeMinutes(15), BFacets.make(BFacets.make(BFacets.MIN, BRelTime.makeMinutes(15)), BFacets.make(BFacets.MAX, BRelTime.makeHours(1))));

  /**
   * Get the {@code modelFileUploadTimeout} property.
   * @see #modelFileUploadTimeout
   */
  public BRelTime getModelFileUploadTimeout() { return (BRelTime)get(modelFileUploadTimeout); }

  /**
   * Set the {@code modelFileUploadTimeout} property.
   * @see #modelFileUploadTimeout
   */
  public void setModelFileUploadTimeout(BRelTime v) { set(modelFileUploadTimeout, v, null); }

  //endregion Property "modelFileUploadTimeout"

  //region Property "pointIdSource"

  /**
   * Slot for the {@code pointIdSource} property.
   * @see #getPointIdSource
   * @see #setPointIdSource
   */
  public static final Property pointIdSource = newProperty(Flags.HIDDEN, BModelIdSourceState.DEFAULT, null);

  /**
   * Get the {@code pointIdSource} property.
   * @see #pointIdSource
   */
  public BModelIdSourceState getPointIdSource() { return (BModelIdSourceState)get(pointIdSource); }

  /**
   * Set the {@code pointIdSource} property.
   * @see #pointIdSource
   */
  public void setPointIdSource(BModelIdSourceState v) { set(pointIdSource, v, null); }

  //endregion Property "pointIdSource"

  //region Property "exportId"

  /**
   * Slot for the {@code exportId} property.
   * @see #getExportId
   * @see #setExportId
   */
  public static final Property exportId = newProperty(Flags.HIDDEN, BInteger.DEFAULT.as(BInteger.class).getInt(), null);

  /**
   * Get the {@code exportId} property.
   * @see #exportId
   */
  public int getExportId() { return getInt(exportId); }

  /**
   * Set the {@code exportId} property.
   * @see #exportId
   */
  public void setExportId(int v) { setInt(exportId, v, null); }

  //endregion Property "exportId"

  //region Property "connectionInfoName"

  /**
   * Slot for the {@code connectionInfoName} property.
   * @see #getConnectionInfoName
   * @see #setConnectionInfoName
   */
  public static final Property connectionInfoName = newProperty(Flags.READONLY | Flags.HIDDEN, BString.make("IoTHub2"), null);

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

  //endregion Property "connectionInfoName"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForgeModelChannelConfig.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  private static final String CHANNEL_CONFIG_STRING = "Model Channel Config: HTTP";

  // Product types
  public static final String PRODUCT_TYPE_FORGE = "Forge Connect";
  // Reported as "product" in the model metadata; see getProductName.
  public static final String PRODUCT_TYPE_NIAGARA = "Niagara Cloud Link";

  // Model file version
  public static final String MODEL_VERSION = "1.0.1";
  // Name of an optional dynamic property; getCustomerId falls back to DEFAULT_CUSTOMER_ID when it
  // is absent.
  public static final String CUSTOMER_ID_PROP = "customerId";
  public static final String DEFAULT_CUSTOMER_ID = "Tridium Default Customer";

  @Override
  public void added(Property property, Context context)
  {
    // Reacts only when a property named "policySwap" is added with the value TRUE. The channel
    // must be a BModelChannel, or the cast throws.
    if ("policySwap".equals(property.getName()) && get(property) == BBoolean.TRUE)
    {
      getChannel().ifPresent(c -> {
        BModelExportPolicyContainer container = ((BModelChannel) c).getPolicies();
        BComponentExportPolicy[] policies = container.getChildren(BComponentExportPolicy.class);
        if (policies.length > 0)
        {
          // Removes only the first export policy in child order, and nothing when there is none.
          container.remove(policies[0]);
        }
      });
    }
  }

  @Override
  public void descendantsStarted()
    throws Exception
  {
    // Super runs first so the HTTP transport child has started before its facets are changed.
    super.descendantsStarted();
    
    BTransportConfig httpTransportConfig = getHttpTransport();
    BFacets httpMaxMsgSizeFacets = httpTransportConfig.getSlotFacets(BTransportConfig.maxMessageSize);
    // Adds MIN = 1,000,000 to the existing maxMessageSize facets. The 5,000,000 default lies
    // inside this bound.
    httpTransportConfig.setFacets(BTransportConfig.maxMessageSize,
                                  BFacets.make(httpMaxMsgSizeFacets, BFacets.make(BFacets.MIN, BInteger.make(1_000_000))));
  }

  @Override
  public String getPlatformType()
  {
    return "Forge";
  }

  @Override
  public void validateConfiguration(String prefix, StringBuilder err)
  {
    super.validateConfiguration(prefix, err);
    // The model channel requires a Forge authenticator on its HTTP transport. Each failure appends
    // the message plus ';', so several errors build up in one string.
    if (!(getAuthenticator(getHttpTransport()) instanceof BAbstractForgeAuthenticator))
    {
      log.info(() -> String.format("%s: Model channel %s", prefix, INVALID_AUTH_TYPE));
      err.append(INVALID_AUTH_TYPE).append(';');
    }
  }

  @Override
  public String getSystemGuid()
  {
    // Assumes the HTTP transport's authenticator is a BAbstractForgeAuthenticator, which
    // validateConfiguration checks. getSystemType and getSystemId rely on the same assumption.
    BAbstractForgeAuthenticator auth =
      (BAbstractForgeAuthenticator) getAuthenticator(getHttpTransport())
        .as(BAbstractForgeAuthenticator.class);

    return auth.getSystemGuid();
  }

  public String getSystemType()
  {
    BAbstractForgeAuthenticator auth =
      (BAbstractForgeAuthenticator) getAuthenticator(getHttpTransport())
        .as(BAbstractForgeAuthenticator.class);

    return auth.getSystemType();
  }

  public String getSystemId()
  {
    BAbstractForgeAuthenticator auth =
      (BAbstractForgeAuthenticator) getAuthenticator(getHttpTransport())
        .as(BAbstractForgeAuthenticator.class);

    return auth.getSystemId();
  }

  // The running Baja version, reported as "niagaraVersion" in the metadata.
  public String getVersion()
  {
    return Sys.getBajaVersion().toString();
  }

  @Override
  protected void registerOps()
  {
    // Cleared first so a repeated registration leaves no stale entries. All five model and
    // file-upload operations go over the single HTTP transport.
    operationMap.clear();
    operationMap.put(IEndFileUploadHandler.getOperationId(), getHttpTransport());
    operationMap.put(ISendModelOpenHandler.getOperationId(), getHttpTransport());
    operationMap.put(ISendModelEntitiesHandler.getOperationId(), getHttpTransport());
    operationMap.put(ISendModelCloseHandler.getOperationId(), getHttpTransport());
    operationMap.put(IStartFileUploadHandler.getOperationId(), getHttpTransport());
  }

  @Override
  public CompletableFuture<Map<String, Object>> openModel(BJob job,
                                                         BCloudConnectionService connectionService,
                                                         Map<String, Object> modelProperties)
  {
    // Incremented once per openModel call and kept in a hidden property; it is reported as
    // "iteration". Java int arithmetic wraps past Integer.MAX_VALUE to a negative value.
    setExportId(getExportId() + 1);

    // create the `adHocRelation` and `adHocTag` data structures to hold
    // relations and associations that are created manually.
    modelProperties.put("adHocRelation", new HashMap<String, Object>());
    modelProperties.put("adHocTag", new HashMap<String, Object>());

    // Mutates the caller's map and returns that same map as an already-completed future, with no
    // asynchronous work.
    return CompletableFuture.completedFuture(modelProperties);
  }

  // Builds the metadata from the current authenticator and station. The timestamp is UTC at call
  // time, so two calls can differ.
  public JSONObject makeModelMetadata()
  {
    JSONObject ctxObj = new JSONObject();
    ctxObj.put("niagaraVersion", getVersion());
    ctxObj.put("systemGuid", getSystemGuid());
    ctxObj.put("systemType", getSystemType());
    ctxObj.put("stationName", Sys.getStation().getStationName());
    // The product name is derived from the system id. For example, "GUID-1" gives "Forge Connect",
    // "abc" gives "Niagara Cloud Link", and a null or empty id gives "".
    ctxObj.put("product", getProductName(getSystemId()));

    ctxObj.put("modelTimeStamp", BAbsTime.make(System.currentTimeMillis(), BTimeZone.UTC).encodeToString());
    ctxObj.put("modelVersion", MODEL_VERSION);
    // Holds the value left by the most recent openModel, or 0 if it has never run.
    ctxObj.put("iteration", getExportId());

    return ctxObj;
  }

  public String getCustomerId()
  {
    Property p = getProperty(CUSTOMER_ID_PROP);
    if (p != null)
    {
      // The text form of any value type is used, so the property need not be a string.
      return get(p).toString();
    }
    return DEFAULT_CUSTOMER_ID;
  }

  // The check on the "GUID" prefix is case-sensitive.
  private static String getProductName(String systemId) {
    String product;
    if (systemId == null || systemId.isEmpty()) {
      product = "";
    } else if (systemId.startsWith("GUID")) {
      product = PRODUCT_TYPE_FORGE;
    } else {
      product = PRODUCT_TYPE_NIAGARA;
    }
    return product;
  }

  /**
   * Get the string representation for this configuration object.
   *
   * @return the toString for this configuration object.
   */
  @Override
  public String toString(Context cx)
  {
    return CHANNEL_CONFIG_STRING;
  }

  protected final static Logger log = Logger.getLogger("cloudLink.channel.model");
  // Shared by the validation log line and the err text.
  protected final static String INVALID_AUTH_TYPE = "Invalid authenticator configured";
}
