package com.tridium.clUtils.util;

import com.tridium.clUtils.DiscoveryTagUtils;

import java.util.Optional;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BComponent;

/**
 * Tag lookups on components.
 */
public final class TagUtil
{
  private TagUtil()
  {
  }

  /**
   * @return the nc:cloudId tag value of the component, empty if it has none.
   */
  public static Optional<BIDataValue> getCloudId(BComponent component)
  {
    return DiscoveryTagUtils.getCloudId(component);
  }
}
