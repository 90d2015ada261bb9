package com.tridium.cloudLink.model;

import com.tridium.util.EscUtil;

import javax.baja.tag.Id;

/**
 * A place to stash model constants
 */
public final class ModelConstants
{
  private ModelConstants() {}

  /**
   * The model id tag.
   */
  public static final String MODEL_ID_TAG = "nc:modelId";
  /**
   * Slot-escaped form of MODEL_ID_TAG, for places where the tag is used as a slot name.
   */
  public static final String ESCAPED_MODEL_ID_TAG = EscUtil.slot.escape(MODEL_ID_TAG);
  public static final Id MODEL_ID = Id.newId(MODEL_ID_TAG);

  /**
   * The history tag.
   */
  public static final String HISTORY_ID_TAG = "n:history";
  public static final Id HISTORY_ID = Id.newId(HISTORY_ID_TAG);
}
