package com.tridium.cloudLink.util;

import javax.baja.license.Feature;

/**
 * A component whose use is limited by a licence feature.
 */
public interface LicenseLimit
{
  /**
   * @return the licence feature checked for this component
   */
  Feature getLicenseFeature();
}
