package com.tridium.cloudLink.forge.util;

import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.BModelIdSourceState;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;

/**
 * Runs the CloudLink Tagging process to append tag info to points configured for the Forge model,
 * choosing the tag to use based on the model config.
 */
public final class CloudLinkForgeTagUtil {

  private CloudLinkForgeTagUtil() {}
  
  /**
   * Search point for existing cloudId tag.  If not found, generates Id based on driver point id
   * or on the cloud id specified in the tagger, depending on user selection in config.
   * 
   * @param forgeConfigParam The config determining which tagging method is used.
   * @param entity - The BIEntity to evaluate.
   * @return - The cloudId.
   */
  public static String getOrAddCloudId(BForgeModelChannelConfig forgeConfigParam, BIEntity entity)
  {
    // The entity is checked early, but forgeConfigParam is not; a null config fails on the next
    // call.
    Objects.requireNonNull(entity); 
    // If the user wants to use the CloudId Tag, we just use the supplied function as-is.
    // Otherwise, we need to search for the DriverPointId and use that if it's found, or use
    // the supplied function as a fallback if it isn't.
    Function<BIEntity, String> idFunction;
    // Any id source other than cloudId takes the driver point id path.
    if (forgeConfigParam.getPointIdSource() == BModelIdSourceState.cloudId)
    {
      log.finer("Model Config set to use Cloud Id.");
      idFunction = forgeConfigParam.getCloudIdFunction();
    }
    else
    {
      log.finer("Model Config set to use Driver Point Id.  Checking for PropertySuppliedTag PointId.");
      idFunction = makeIdFunction(forgeConfigParam.getCloudIdFunction());
    }
    String cloudId = CloudLinkTagUtil.getOrAddCloudId(entity, idFunction);
    log.finer(() -> "Setting Cloud Id to " + cloudId);
    return cloudId;
  }
  
  
  /**
   * Wraps the default function so that an existing nc:driverPointId tag value is used first. The
   * default function runs only when that tag is absent.
   */
  private static Function<BIEntity, String> makeIdFunction(Function<BIEntity, String> defaultFunction)
  {
    return e ->
      {
        Optional<BIDataValue> optCloudId = e.tags().get(DRIVER_POINT_ID_TAG_ID);
        if (optCloudId.isPresent())
          return optCloudId.orElseThrow(CloudLinkTagUtil.makeCloudIdExceptionSupplier(e)).toString();
        else
          return defaultFunction.apply(e);
      };
  }
  
  /**
   * Tag nc:driverPointId, which is looked up on the entity's tags.
   */
  private static final Id DRIVER_POINT_ID_TAG_ID = Id.newId("nc", "driverPointId");
  
  private static final Logger log = Logger.getLogger("cloudLink.tag"); //$NON-NLS-1$
}
