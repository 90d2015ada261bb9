/*
 * Gathers the shared constants of the cloud link into one holder: tag keys in the "nc" dictionary,
 * transport and channel names, operation names, response codes, MIME and header names, JWT keys,
 * authentication property keys and message defaults. Tag keys are built from the namespace
 * constant, so each appears as a plain "nc:name" string and as an Id, and some also in
 * slot-escaped form. The class cannot be instantiated, and every member is static and final. All
 * of them, including the escaped tags, the Ids and the history import TypeInfo, are computed once
 * when the class is initialized.
 */
package com.tridium.cloudLink;

import com.tridium.clUtils.DiscoveryUtils;
import com.tridium.util.EscUtil;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.baja.registry.TypeInfo;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;
import javax.baja.util.BTypeSpec;

/**
 * This class contains various constants. Mostly related to tags, platform communications, possibly
 * things related to both.
 *
 *
 */
public final class CloudLinkConstants
{
  private CloudLinkConstants()
  {
    // Private Constructor, never instantiate this class.
  }

  /**
   * The slot path uses escaped slot names, since slot paths cannot hold the raw characters of the
   * palette folder names.
   */
  public static final String CLOUD_LINK_TAG_DICT_PALETTE =
    "module://cloudLink/module.palette|slot:/Tag$20Dictionary/Niagara$20Cloud";

  /**
   * Prefix for every composed tag key below, so changing it renames all of them together.
   */
  public static final String CLOUD_LINK_TAG_DICT_NAMESPACE = "nc";
  public static final String CLOUD_ID_TAG_NAME = "cloudId";
  /**
   * Composes "nc" + ':' + "cloudId" into "nc:cloudId", which is the key the Id and the escaped
   * form below are derived from.
   */
  public static final String CLOUD_ID_TAG = CLOUD_LINK_TAG_DICT_NAMESPACE + ':' + CLOUD_ID_TAG_NAME;
  public static final Id CLOUD_ID = Id.newId(CLOUD_ID_TAG);
  /**
   * Escaped form of "nc:cloudId" for places that need a legal slot name, because the raw
   * colon-separated tag key is not one.
   */
  public static final String ESCAPED_CLOUD_ID_TAG = EscUtil.slot.escape(CLOUD_ID_TAG);

  /**
   * Function used to generate cloud id tag values.
   */
  public static final Function<BIEntity, String> CLOUD_ID_FUNCTION = entity -> DiscoveryUtils.makeCloudId();

  /** String representation of the excluded tag key i.e. "nc:excluded" */
  public static final String EXCLUDED_TAG = CLOUD_LINK_TAG_DICT_NAMESPACE + ":excluded";
  /** Id representation of the excluded tag key */
  public static final Id EXCLUDED = Id.newId(EXCLUDED_TAG);

  
  public static final String DATA_TYPE_TAG_NAME = "dataType";
  /**
   * Yields "nc:dataType", and the Id and escaped form on the next two lines follow from it in the
   * same way as for cloudId.
   */
  public static final String DATA_TYPE_TAG = CLOUD_LINK_TAG_DICT_NAMESPACE + ':' + DATA_TYPE_TAG_NAME;
  public static final Id DATA_TYPE = Id.newId(DATA_TYPE_TAG);
  public static final String ESCAPED_DATA_TYPE_TAG = EscUtil.slot.escape(DATA_TYPE_TAG);
  /* values for dataType */
  public static final String DATA_TYPE_NUMERIC = "numeric";
  /**
   * The numeric, boolean, enum, string and other values are the allowed values of the dataType
   * tag.
   */
  public static final String DATA_TYPE_BOOLEAN = "boolean";
  public static final String DATA_TYPE_ENUM = "enum";
  public static final String DATA_TYPE_STRING = "string";
  public static final String DATA_TYPE_OTHER = "other";


  /**
   * Unlike the telemetry name below, this name is never joined with the namespace in this class.
   */
  public static final String DRIVER_ID_RULE_TAG_NAME = "driverPointId";
  public static final String TELEMETRY_ID_TAG_NAME = "telemetryId";

  /**
   * Yields "nc:telemetryId" for the Id on the following line.
   */
  public static final String TELEMETRY_ID_TAG =
    CLOUD_LINK_TAG_DICT_NAMESPACE + ':' + TELEMETRY_ID_TAG_NAME;
  public static final Id TELEMETRY_ID = Id.newId(TELEMETRY_ID_TAG);

  /**
   * Rule names are kept in escaped slot-name form, so they can be matched against slot names
   * directly.
   */
  public static final String EBI_POINT_TAG_RULE_NAME = "EBI$20Proxy$20Point$20Tags";
  public static final String EBI_HISTORY_TAG_RULE_NAME = "EBI$20History$20Import$20Tags";
  /**
   * Type specs use the "module:TypeName" form that type lookups take.
   */
  public static final String EBI_CONNECTOR_PROXY_EXT_TYPESPEC = "ebiConnector:EbiConnectorProxyExt";
  /**
   * The two slot names that may appear on a rule; "_1" and "_2" distinguish the alternatives.
   */
  public static final String EBI_CLOUD_ID_RULE_SLOT_NAME_1 = "tagName";
  public static final String EBI_CLOUD_ID_RULE_SLOT_NAME_2 = "parameterName";
  public static final String EBI_CONNECTOR_HISTORY_IMPORT_TYPESPEC = "ebiConnector:EbiConnectorStandardHistoryImport";

  //transport names
  public static final String CLOUD_LINK_TRANSPORT_AMQP = "AMQP";
  /**
   * Transport names are compared as exact strings, so their case matters.
   */
  public static final String CLOUD_LINK_TRANSPORT_HTTP = "HTTP";
  public static final String CLOUD_LINK_TRANSPORT_MQTT_V3 = "MQTT3";
  public static final String CLOUD_LINK_TRANSPORT_MQTT_V5 = "MQTT5";
  public static final String CLOUD_LINK_TRANSPORT_NIAGARA_REMOTE = "NIAGARA_REMOTE";

  //configuration defaults
  public static final int DEFAULT_MIN_MESSAGE_SIZE = 10000;
  /**
   * The default maximum size, 10000000, is one thousand times the default minimum of 10000.
   */
  public static final int DEFAULT_MAX_MESSAGE_SIZE = 10000000;
  /**
   * The default timeout of 60000 lies inside the allowed range of 1000 to 300000.
   */
  public static final int DEFAULT_MESSAGE_TIMEOUT = 60000;
  public static final int MIN_MESSAGE_TIMEOUT = 1000;
  public static final int MAX_MESSAGE_TIMEOUT = 300000;
  /**
   * The default of 2 retries stays under the ceiling of 10.
   */
  public static final int DEFAULT_MESSAGE_RETRIES = 2;
  public static final int MAX_MESSAGE_RETRIES = 10;
  public static final int DEFAULT_PENDING_MESSAGES = 50;

  //channel constants
  public static final String CLOUD_LINK_CHANNEL_ALARM = "Alarm";
  public static final String CLOUD_LINK_CHANNEL_BACKUP = "Backup";
  public static final String CLOUD_LINK_CHANNEL_COMMAND = "Command";
  public static final String CLOUD_LINK_CHANNEL_EVENT = "Event";
  public static final String CLOUD_LINK_CHANNEL_HEARTBEAT = "Heartbeat";
  public static final String CLOUD_LINK_CHANNEL_HISTORY = "History";
  public static final String CLOUD_LINK_CHANNEL_MESSAGING = "Messaging";
  public static final String CLOUD_LINK_CHANNEL_MODEL = "Model";
  /**
   * A named channel for the "Null" case, kept alongside the real channels.
   */
  public static final String CLOUD_LINK_CHANNEL_NULL = "Null";
  public static final String CLOUD_LINK_CHANNEL_POINT = "Point";

  // Operation names constants
  // alarm
  public static final String OP_ALARM_SEND = "sendAlarm";
  // command
  public static final String OP_COMMAND_REGISTER = "registerCommands";
  public static final String OP_COMMAND_RESPONSE = "commandResponse";
  // event
  public static final String OP_EVENT_SEND = "sendEvent";
  //File
  public static final String OP_FILE_END_UPLOAD = "endFileUpload";
  public static final String OP_FILE_START_UPLOAD = "startFileUpload";
  //heart beat (ping)
  public static final String OP_HEARTBEAT_SEND = "sendHeartbeat";
  // history
  public static final String OP_HISTORY_GET_TIMESTAMP = "getLastTimestamp";
  public static final String OP_HISTORY_GET_DATA = "getHistoryData";
  public static final String OP_HISTORY_SEND_DATA = "sendHistoryData";
  public static final String OP_HISTORY_SEND_BULK_DATA = "sendHistoryBulkData";
  // point
  public static final String OP_POINT_SEND = "sendPoints";
  // model
  public static final String OP_UPLOAD_MODEL_FILE = "uploadModelFile";
  public static final String OP_MODEL_OPEN_SEND = "sendOpenModel";
  public static final String OP_MODEL_CLOSE_SEND = "sendCloseModel";
  public static final String OP_MODEL_SEND = "sendModel";
  public static final String OP_MODEL_DELETE = "deleteModel";

  // these are the APIs response codes
  public static final int COMMAND_OK = 100;
  public static final int COMMAND_DONE = 110;
  public static final int COMMAND_FAILURE = 120;
  public static final int COMMAND_TIMEOUT = 130;
  public static final int COMMAND_UNAVAILABLE = 140;

  // mime types constants
  public static final String MIME_TYPE_APPLICATION_JSON = "application/json";
  /**
   * Composes to "application/json+gzip".
   */
  public static final String MIME_TYPE_APPLICATION_JSON_GZIP = MIME_TYPE_APPLICATION_JSON + "+gzip";
  /**
   * Composes to "application/json; charset=utf-8".
   */
  public static final String MIME_TYPE_APPLICATION_JSON_CHARSET_UTF8 = MIME_TYPE_APPLICATION_JSON + "; charset=utf-8";
  public static final String MIME_TYPE_APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded";
  public static final String MIME_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";
  public static final String MIME_TYPE_APPLICATION_XML = "application/xml";

  // HTTPS and Header substitution constants
  public static final String HTTPS = "https://";
  /**
   * Header names are mostly lower case, but Content-Length and MessageContentType are capitalized,
   * so any case-sensitive lookup must use them exactly as written.
   */
  public static final String ACTIVITY_ID = "x-activity-id";
  public static final String CERT_ALIAS = "cert-alias";
  public static final String CONTENT_TYPE = "content-type";
  public static final String CONTENT_LENGTH = "Content-Length";
  public static final String MESSAGE_CONTENT_TYPE = "MessageContentType";
  public static final String RETRY_AFTER = "retry-after";

  //system/message ids.
  public static final String SYSTEM_ID = "SystemId";
  /**
   * A colon joins the parts of a Niagara system id.
   */
  public static final String NIAGARA_SYSTEM_ID_SEPARATOR = ":";

  //authentication types
  public static final String AUTH_PLATFORM_TYPE_FEDERATED = "FederatedIdentity";
  public static final String AUTH_PLATFORM_TYPE_PASSWORD = "Password";
  public static final String AUTH_PLATFORM_TYPE_TOKEN = "Token";

  //authentication property keys/names
  public static final String KEY_PREFIX = "Cloud_";
  public static final String CLIENT_ID = "clientId";
  public static final String HOST_NAME = "hostName";
  public static final String ID = "id";
  public static final String TOKEN = "token";
  public static final String CERTIFICATE_ALIAS = "certificateAlias";
  public static final String CERTIFICATE_PASSWORD = "certificatePass";

  /**
   * Bootstrap and rolling federated identity keys use separate prefixes, so the two kinds of key
   * do not collide.
   */
  public static final String FDA_BOOTSTRAP_KEY_PREFIX = "FedIdBootstrap_";
  public static final String FDA_ROLLING_KEY_PREFIX = "FedId_";

  //Platform error messages
  public static final String NO_CONNECTION_SERVICE = "Unable to locate Cloud Connection Service.";
  public static final String NO_HANDLER_FACTORY = "Unable to locate message handler factory.";

  //JWT constants
  public static final String JWT_ALGORITHM = "alg";
  public static final String JWT_ISSUER = "iss";
  public static final String JWT_AUDIENCE = "aud";
  public static final String JWT_EXPIRATION = "exp";
  public static final String JWT_NOT_BEFORE = "nbf";
  public static final String JWT_SYSTEM_TYPE = "SystemType";
  //JWT.claims
  public static final String CLOUD_AUTHENTICATION_SCHEME = "cloudAuthenticationScheme";
  /**
   * Custom claim keys, written in lower case as they appear in the token.
   */
  public static final String JWT_CLAIMS_DEVICE_ID = "deviceid";
  public static final String JWT_CLAIMS_CLOUD_ROLES = "cloudroles";
  public static final String JWT_CLAIMS_USERNAME = "username";
  public static final String JWT_CLAIMS_CUSTOM_ATTRIBUTES = "custom_attributes";

  //Signature Algorithms
  public static final String ECDSA_SHA256_ALGORITHM =  "SHA256withECDSA";
  public static final String ECDSA_SHA256_HSM_ALGORITHM = "SHA256WITHECDSA.NiagaraHsm";
  public static final String RSA_ALGORITHM = "RSA";

  //Empty byte array;
  public static final byte[] EMPTY_BYTES = new byte[0];

  // Empty CompletableFuture array
  public static final CompletableFuture<?>[] EMPTY_COMP_FUTURE_ARRAY = new CompletableFuture<?>[0];

  /**
   * The %...% segments are placeholders that reach display names through parent links, so the
   * source names two ancestors of the component.
   */
  public static final String ALARM_SOURCE_NAME = "CloudLink %parent.parent.parent.displayName% %parent.displayName%";

  /**
   * Resolved once when the class is initialized, so callers can compare against this TypeInfo
   * without building the type spec again.
   */
  public static final TypeInfo NIAGARA_SYSTEM_HISTORY_IMPORT_TYPEINFO =
    BTypeSpec.make("niagaraDriver", "NiagaraSystemHistoryImport").getTypeInfo();

  /**
   * Upper limit of 1024 characters for a note.
   */
  public static final int NOTE_MAX_CHARS = 1024;
}
