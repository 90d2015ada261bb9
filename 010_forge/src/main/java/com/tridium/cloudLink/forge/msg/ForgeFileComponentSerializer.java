/*
 * Writes components that carry a cloud id tag into a model through a ComponentEncoder, keyed by
 * that id. The constructor sets up the encoder from the channel config and from the export policy
 * found in the resources map. Then serialize is called once per component, and close releases the
 * encoder. Components without a cloud id produce no output.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.ComponentEncoder;
import com.tridium.cloudLink.forge.model.ModelEncoderPlugin;
import com.tridium.cloudLink.model.BModelExportPolicy;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BComponent;

public class ForgeFileComponentSerializer implements IForgeModelEntitySerializer<BComponent>, AutoCloseable
{
  public ForgeFileComponentSerializer(BForgeModelChannelConfig config, Map<String, Object> resources, ModelEncoderPlugin plugin)
    throws IOException
  {
    this.plugin = plugin;

    encoder = new ComponentEncoder(plugin);
    encoder.setEncodeTransients(false);
    encoder.setConfig(config);

    // The resources map must hold a BModelExportPolicy under "policy". If the entry is missing,
    // the next line throws a NullPointerException; if it has another type, the cast fails.
    BModelExportPolicy policy = (BModelExportPolicy)resources.get("policy");
    encoder.setComponentTypePredicate(policy.getComponentTypeIncludedInModel());
    encoder.setRelationTypePredicate(policy.getRelationTypeIncludeInModel());
  }

  @Override
  public void serialize(BComponent component)
    throws IOException
  {
    Optional<BIDataValue> optCloudId = CloudLinkTagUtil
      .getCloudId(component);
    // A component that has no cloud id is skipped silently: no key is set and nothing is encoded.
    if (optCloudId.isPresent()) {
      String cloudId = optCloudId.get().toString();

      // The plugin receives the cloud id before encoding starts, so each encoded component follows
      // its own key.
      this.plugin.key(cloudId);
      encoder.encode(component.getName(), component, 0);
    }
  }

  @Override
  public void close()
    throws IOException
  {
    if (encoder != null) {
      encoder.close();
    }
  }
  
  // <editor-fold desc="Private Fields" defaultstate="collapsed">
  ///////////////////////////////////////////////////////////////
  // Private Fields
  ///////////////////////////////////////////////////////////////
  
  protected final static Logger log = Logger.getLogger("cloudLink.channel.model");
  
  private final ModelEncoderPlugin plugin;
  private final ComponentEncoder encoder;
  
  // </editor-fold>
}
