/*
 * Holds the string and integer constants the Forge messaging code shares: message property keys,
 * Forge model property values, command status and response codes, get-histories request and
 * response field names, API paths and folder names. Strings are compared exactly and
 * case-sensitively, so Pascal-case keys such as "CreatedTime" and lower-camel aliases such as
 * "createdTime" are different keys. OVERRIDE_PROPS is the only member filled by code at class
 * initialization; every other member is a compile-time constant.
 */
package com.tridium.cloudLink.forge.msg;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains string constants used by the Forge messaging implementation
 */
public final class ForgeMsgConstants
{
  /**
   * The private constructor keeps the class from being instantiated, so its members are used only
   * statically.
   */
  private ForgeMsgConstants()
  {
  }

  // Message property keys
  public static final String ACK_REQUIRED                   = "AckRequired";
  /**
   * These keys are in Pascal case, unlike the PROP_ aliases below; for example, CREATED_TIME is
   * "CreatedTime" while PROP_CREATED_TIME is "createdTime".
   */
  public static final String ACKNOWLEDGING_APPLICATION      = "AcknowledgingApplicationName";
  public static final String ACK_STATE                      = "AckState";
  public static final String ACK_TIME                       = "AckTime";
  public static final String ACK_USER                       = "AckUser";
  public static final String ACTION                         = "Action";
  public static final String ALARM                          = "Alarm";
  public static final String ALARMS                         = "Alarms";
  public static final String ALARM_CHANGE                   = "AlarmChangedMessage";
  public static final String ALARM_CLASS                    = "AlarmClass";
  public static final String ALARM_ID                       = "AlarmId";
  public static final String ALARM_STATE                    = "AlarmState";
  public static final String ALARM_TRANSITION               = "AlarmTransition";
  public static final String ARGUMENT                       = "Argument"; // Used generically to describe command parameters
  public static final String AUTH                           = "Auth";
  public static final String BODY                           = "Body";
  public static final String BODY_PROPERTIES                = "BodyProperties";
  public static final String CALLING_IDENTITY               = "CallingIdentity";
  public static final String CLOUD_PLATFORM_HEADERS         = "CloudPlatformHeaders";
  public static final String CLOUD_ID                       = "CloudId";
  public static final String COMMAND                        = "Command";
  public static final String COMMAND_ID                     = "CommandId";
  public static final String COMMAND_NAME                   = "CommandName";
  public static final String COMMAND_PARAMETERS             = "CommandParameters";
  public static final String COMMAND_PAYLOAD                = "CommandPayload";
  public static final String COMMAND_TYPE                   = "CommandType";
  /**
   * The value is "Version", not "CommandVersion", so lookups through this constant use the shorter
   * key.
   */
  public static final String COMMAND_VERSION                = "Version";
  public static final String COMPONENT_ORD                  = "ComponentOrd";
  public static final String CORRELATION_ID                 = "CorrelationId";
  public static final String CREATED_TIME                   = "CreatedTime";
  public static final String CREATOR_ID                     = "CreatorId";
  public static final String CREATOR_TYPE                   = "CreatorType";
  public static final String DEVICE                         = "Device";
  public static final String DURATION                       = "Duration";
  public static final String ENABLED                        = "Enabled";
  public static final String ERROR_CODE                     = "ErrorCode";
  public static final String ERROR_MESSAGE                  = "ErrorMessage";
  public static final String EVENT_KNOB                     = "EventKnob";
  public static final String EVENT_REL_KNOB                 = "EventRelationKnob";
  public static final String EVENT_SOURCE                   = "EventSource";
  public static final String EVENT_TIMESTAMP                = "EventTimestamp";
  public static final String EVENT_UUID                     = "EventUuid";
  public static final String EVENT_VALUE                    = "EventValue";
  public static final String EVENTS                         = "Events";
  public static final String EVENT_ID                       = "EventId";
  public static final String EVENT_TYPE                     = "EventType";
  public static final String EXPIRATION                     = "Expiration";
  public static final String FORGE_COMMAND_TOKEN            = "ForgeCommandToken";
  public static final String FORMAT                         = "Format";
  public static final String FROM                           = "From";
  public static final String GENERATOR_ID                   = "GeneratorId";
  public static final String GENERATOR_TYPE                 = "GeneratorType";
  /**
   * This lower-camel key is read from a get-histories response: the parser takes the record array
   * of the first pointDetails entry under "historyRecords".
   */
  public static final String HISTORY_RECORDS                = "historyRecords";
  /**
   * "HistorySamples" is a separate Pascal-case key and does not match "historyRecords" above.
   */
  public static final String HISTORY_SAMPLES                = "HistorySamples";
  public static final String ID                             = "Id";
  public static final String IS_SUCCESSFUL                  = "IsSuccessful";
  public static final String KEY                            = "Key";
  public static final String LAST_UPDATE_TIME               = "LastUpdateTime";
  public static final String MESSAGE                        = "Message";
  public static final String MESSAGES                       = "Messages";
  public static final String MESSAGE_TYPE                   = "MessageType";
  public static final String MESSAGE_VERSION                = "MessageVersion";
  /**
   * msgText, ordList and sequenceNum are lower camel among Pascal-case keys, and must be matched
   * exactly as written.
   */
  public static final String MSG_TEXT                       = "msgText";
  public static final String NEW_ALARM                      = "NewAlarmMessage";
  public static final String NORMAL_TIME                    = "NormalTime";
  public static final String OBJECT_TYPE                    = "ObjectType";
  public static final String OBJECT_VERSION                 = "ObjectVersion";
  public static final String ORD_LIST                       = "ordList";
  public static final String POINTS                         = "Points";
  public static final String POINTS_WITH_LAST_KNOWN_TIMESTAMP = "PointsWithLastKnownTimeStamp";
  public static final String POINT_CLEARS                   = "PointClears";
  public static final String POINT_ID                       = "PointId";
  public static final String POINT_IDS                      = "PointIds";
  public static final String POINT_INPUTS                   = "PointInputs";
  public static final String POINT_VALUES                   = "PointValues";
  public static final String POINT_WRITES                   = "PointWrites";
  public static final String POINT_WRITE_DETAILS            = "PointWriteDetails";
  public static final String POINT_SUBSCRIBE_RESULTS        = "PointSubscribeResults";
  public static final String POINT_UNSUBSCRIBE_RESULTS      = "PointUnsubscribeResults";
  /**
   * These two keys name the optional boundary record objects of a pointDetails entry; when
   * present, each becomes a record, and both feed the boundary facets of the query result.
   */
  public static final String POST_RECORD                    = "postRecord";
  public static final String PRE_RECORD                     = "preRecord";
  public static final String PRIORITY                       = "Priority";
  public static final String REGISTER_COMMANDS              = "RegisterCommands";
  public static final String RESPONSE_CODE                  = "ResponseCode";
  public static final String RESPONSE_PARAMETERS            = "ResponseParameters";
  public static final String RETURN_VALUE                   = "ReturnValue";
  public static final String SEGMENT_TOTAL                  = "SegmentTotal";
  public static final String SEQUENCE_NUM                   = "sequenceNum";
  public static final String SOURCE                         = "Source";
  public static final String STATUS                         = "Status";
  public static final String SYSTEM_GUID                    = "SystemGuid";
  public static final String SYSTEM_TYPE                    = "SystemType";
  public static final String TARGET_CONTEXT                 = "TargetContext";
  public static final String TARGET_ID                      = "TargetId";
  public static final String TARGET_TYPE                    = "TargetType";
  /**
   * The value "Device" is the same as DEVICE, so the two constants compare equal.
   */
  public static final String TARGET_TYPE_DEVICE             = "Device";
  public static final String TARGET_TYPE_POINT              = "Point";
  public static final String TEXT_BODY_TYPE                 = "TextualBody"; // signifies a text-based message
  public static final String TRIGGERING_EVENTS              = "TriggeringEvents";
  public static final String TYPE                           = "Type";
  /**
   * "Value" has a capital V; the history parser reads a lower-case "value" literal, so the two do
   * not match.
   */
  public static final String VALUE                          = "Value";
  public static final String WRITE_TIME                     = "WriteTime";

  // Forge Model Property values
  public static final String CREATOR_ID_NIAGARA             = "NiagaraFramework";
  public static final String CREATOR_TYPE_NIAGARA           = "Niagara4";

  /**
   * Unlike the other type values, this one is lower case and contains spaces, so it must be
   * matched with its spaces intact.
   */
  public static final String EVENT_TYPE_COMMAND             = "system command update";
  public static final String EVENT_TYPE_COMPONENT_EVENT     = "BComponentEvent";
  /**
   * "BEvent" is also the value of TARGET_TYPE_EVENT below, so the two compare equal.
   */
  public static final String EVENT_TYPE_EVENT               = "BEvent";

  public static final String GENERATOR_TYPE_CLOUD_LINK      = "CloudLink";

  // aliases for the model property keys; make sure to maintain OVERRIDE_PROPS
  public static final String PROP_CREATED_TIME              = "createdTime";
  public static final String PROP_CREATOR_ID                = "creatorId";
  public static final String PROP_CREATOR_TYPE              = "creatorType";
  public static final String PROP_EVENT_TYPE                = "eventType";
  public static final String PROP_ID                        = "id";
  public static final String PROP_TARGET_CONTEXT            = "targetContext";
  public static final String PROP_TARGET_ID                 = "targetId";
  public static final String PROP_TARGET_TYPE               = "targetType";

  public static final String TARGET_CONTEXT_ORD_LIST        = "BOrdList";
  /**
   * Equal to EVENT_TYPE_EVENT; both are "BEvent".
   */
  public static final String TARGET_TYPE_EVENT              = "BEvent";

  /**
   * Once class initialization runs, the set holds the eight PROP_ aliases; membership is
   * case-sensitive, so "createdTime" is in it while "CreatedTime" is not.
   */
  public static final Set<String> OVERRIDE_PROPS = new HashSet<>();
  static
  {
    // Arrays.asList wraps the eight names and addAll copies them into the set; duplicate names
    // would collapse, so the size stays 8 only while every alias is distinct.
    OVERRIDE_PROPS.addAll(Arrays.asList(PROP_CREATED_TIME,
                                        PROP_CREATOR_ID,
                                        PROP_CREATOR_TYPE,
                                        PROP_EVENT_TYPE,
                                        PROP_ID,
                                        PROP_TARGET_CONTEXT,
                                        PROP_TARGET_ID,
                                        PROP_TARGET_TYPE));
  }

  // Status values
  public static final String CMD_STATUS_SUCCESS             = "Success";
  // Response codes
  public static final int CMD_RESP_CODE_DONE                = HttpURLConnection.HTTP_NO_CONTENT;
  /**
   * CMD_RESP_CODE_DONE is HTTP 204 (no content), while this one is HTTP 200.
   */
  public static final int CMD_RESP_CODE_OK                  = HttpURLConnection.HTTP_OK;
  // Error codes
  public static final int CMD_ERR_CODE_OK                   = 0;
  /**
   * The error codes reuse HTTP status numbers 400, 401, 403, 500, 503 and 504, whereas
   * CMD_ERR_CODE_OK is 0 rather than 200.
   */
  public static final int CMD_ERR_CODE_BAD_REQUEST          = HttpURLConnection.HTTP_BAD_REQUEST;
  public static final int CMD_ERR_CODE_UNAUTHORIZED         = HttpURLConnection.HTTP_UNAUTHORIZED;
  public static final int CMD_ERR_CODE_FORBIDDEN            = HttpURLConnection.HTTP_FORBIDDEN;
  public static final int CMD_ERR_CODE_FAILURE              = HttpURLConnection.HTTP_INTERNAL_ERROR;
  public static final int CMD_ERR_CODE_UNAVAILABLE          = HttpURLConnection.HTTP_UNAVAILABLE;
  public static final int CMD_ERR_CODE_TIMEOUT              = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
  // Response messages
  public static final String ERR_ACCESS_NOT_ALLOWED         = "Error: Access Not Allowed";
  /**
   * Each response text is a fixed English string starting with "Error: " or "Status: ", followed
   * by a short phrase.
   */
  public static final String ERR_BAD_REQUEST                = "Error: Bad Request";
  public static final String ERR_TIMEOUT                    = "Error: Command Timeout";
  public static final String ERR_UNAUTHORIZED               = "Error: Unauthorized";
  public static final String ERR_UNAVAILABLE                = "Error: Service Unavailable";
  public static final String RESP_DONE                      = "Status: Done";
  public static final String RESP_OK                        = "Status: OK";
  // System commands
  public static final String SYSTEM_COMMAND                 = "SystemCommand";

  public static final char HEADER_SEPARATOR               = '.'; // Used to separate key and value in message headers

  /**
   * These lower-camel names are the keys the handler writes into the request body; startTime and
   * endTime carry BAbsTime.encodeToString values.
   */
  public static final String END_TIME                     = "endTime";
  /**
   * includePreRecord and includePostRecord carry booleans that ask for the boundary records later
   * read back under preRecord and postRecord.
   */
  public static final String GET_PRE_RECORD               = "includePreRecord";
  public static final String GET_POST_RECORD              = "includePostRecord";
  /**
   * The value is "cloudId"; the handler writes it with a one-element array, while the response
   * identifies the history by "pointId".
   */
  public static final String HISTORY_ID                   = "cloudId";
  /**
   * recordLimit takes the maximum record count as a plain JSON integer.
   */
  public static final String RECORD_LIMIT                 = "recordLimit";
  public static final String SORT_ORDER                   = "sortAscending"; // True is ascending by time, false is descending.
  public static final String START_TIME                   = "startTime";

////////////////////////////////////////////////////////////////
// Forge API Path
////////////////////////////////////////////////////////////////

  public static final String FORGE_HTTP_BACKUP_API_PATH         = "/api/v1/recover/backups";
  public static final String FORGE_HTTP_GET_HISTORIES_API_PATH  = "/api/v1/egress/stationTelemetry";

  /**
   * Used as an HTTP header name, which HTTP compares case-insensitively, unlike the JSON keys
   * above.
   */
  public static final String CORRELATION_ID_HTTP_HEADER   = "X-Correlation-Id";
  public static final String MODEL_FOLDER_NAME            = "cloudLinkModel";
  public static final String HISTORY_FOLDER_NAME          = "cloudLinkHistory";
}
