package com.tridium.clUtils;

import com.tridium.util.EscUtil;

import javax.baja.tag.Id;

/**
 * Struct that contains constants used to define and parse the model discovery zip file components.
 */
public final class ModelDiscoveryConstants {

  /** Boolean */
  public final static String BOOLEAN = "Boolean";

  /** Numeric */
  public final static String NUMERIC = "Numeric";

  /** Enum */
  public final static String ENUM = "Enum";

  /** Empty constructor */
  private ModelDiscoveryConstants()
  {
  }

  ////////////////////////////////////////////////////////////////
// Strings
////////////////////////////////////////////////////////////////

  public static final Id ID_DISPLAY_NAME = Id.newId("n:displayName");
  /**
   * Id form of the n:history tag. ID_DISPLAY_NAME above holds the same text as N_DISPLAY_NAME, so
   * change both together.
   */
  public static final Id ID_HISTORY = Id.newId("n:history");

  /** Analog */
  public final static String ANALOG = "analog";
  /** Attributes */
  public final static String ATTRS = "attrs";
  /** Cloud ID */
  public final static String CLOUD_ID = "cloudId";
  /** Create */
  public final static String CREATE = "create";
  /** Creation Info */
  public final static String CREATION_INFO = "CreationInfo";
  /** Description */
  public final static String DESCRIPTION = "description";
  /** Device Name */
  public final static String DEVICE_NAME = "deviceName";
  /** Devices */
  public final static String DEVICES = "devices";
  /** Digital */
  public final static String DIGITAL = "digital";
  /** Dot JSON extension */
  public final static String EXT_JSON = ".json";
  /** History */
  public final static String HISTORY = "history";
  /** Histories */
  public final static String HISTORIES = "histories";
  /** History Id */
  public final static String HISTORY_ID = "historyId";
  /** Multistate */
  public final static String MULTISTATE = "multistate";
  /** Name */
  public final static String NAME = "name";
  /** Network Name */
  public final static String NETWORK_NAME = "networkName";
  /** Networks */
  public final static String NETWORKS = "networks";
  /** NULL */
  public final static String NULL = "NULL";
  /** Point */
  public final static String POINT = "point";
  /** Points */
  public final static String POINTS = "points";
  /** Point Ref */
  public final static String POINT_REF = "pointRef";
  /** History Record Type */
  public final static String RECORD_TYPE = "recordType";
  /** History slotpath */
  public final static String SLOT_PATH = "slotpath";
  /** History Source */
  public final static String SOURCE = "source";
  /** History Source Handle */
  public final static String SOURCE_HANDLE = "sourceHandle";
  /** History System Tags */
  public final static String SYSTEM_TAGS = "systemTags";
  /** Value */
  public final static String VALUE = "value";

  ////////////////////////////////////////////////////////////////
// Niagara Tags
////////////////////////////////////////////////////////////////

  /** String for the Niagara Display Name tag */
  public final static String N_DISPLAY_NAME = "n:displayName";
  /** String for the Niagara Name tag */
  public final static String N_NAME = "n:name";

  ////////////////////////////////////////////////////////////////
// Cloud Point
////////////////////////////////////////////////////////////////

  /** .td name */
  public final static String CLOUD_TD = "Niagara$20Cloud";

  /** .td namespace */
  public final static String CLOUD_TD_NAMESPACE = "nc";

  /** Cloud Tag */
  public final static String CLOUD_ID_TAG = CLOUD_TD_NAMESPACE + ":" +  CLOUD_ID;

  /**
   * Slot-escaped form of CLOUD_ID_TAG, for places where the tag text has to be used as a slot name
   * rather than a tag id.
   */
  public final static String ESCAPED_CLOUD_ID_TAG = EscUtil.slot.escape(CLOUD_ID_TAG);

  /**
   * Built from the same parts as CLOUD_ID_TAG rather than from that constant, so a change to one
   * form must be made to the other.
   */
  public final static Id ID_CLOUD_ID = Id.newId(CLOUD_TD_NAMESPACE + ":" +  CLOUD_ID);

  ////////////////////////////////////////////////////////////////
// Discovered Points
////////////////////////////////////////////////////////////////

  /** Excluded */
  public final static String EXCLUDED_TAG = "nc:excluded";
  /**
   * Id form of EXCLUDED_TAG. Its "nc" namespace is written out, not taken from CLOUD_TD_NAMESPACE,
   * so changing that namespace does not change this tag.
   */
  public final static Id EXCLUDED_TAG_ID = Id.newId(EXCLUDED_TAG);

  ////////////////////////////////////////////////////////////////
// Shared constants
////////////////////////////////////////////////////////////////

  public final static Character ZIP_PATH_SEPARATOR = '/';

  /**
   * Key under which VERSION_VALUE is written, for example by the default device data, which is
   * {"name": deviceName, "version": 1}.
   */
  public final static String VERSION = "version";
  /**
   * Readers of the model file see this number, so raise it only when the written layout changes.
   */
  public final static int VERSION_VALUE = 1;
}
