/*
 * Encodes components through one ComponentEncoder that writes through the plugin given at
 * construction. Each serialize call keys the plugin by the component's cloud id and then encodes
 * the component, and close releases the encoder.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.ComponentEncoder;
import com.tridium.cloudLink.forge.model.ModelEncoderPlugin;
import com.tridium.cloudLink.model.BModelExportPolicy;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BComponent;

public final class ForgeFileComponentSerializer
  implements IForgeModelEntitySerializer<BComponent>,
      AutoCloseable
{

  /**
   * The properties map must hold a BModelExportPolicy under "policy"; its component and relation
   * type filters decide what the encoder includes.
   */
  public ForgeFileComponentSerializer(BForgeModelChannelConfig config,
      Map<String, Object> properties,
      ModelEncoderPlugin plugin) throws IOException
  {
    this.plugin = plugin;
    encoder = new ComponentEncoder(plugin);
    // Transient slots are left out of the encoded output.
    encoder.setEncodeTransients(false);
    encoder.setConfig(config);
    BModelExportPolicy policy = (BModelExportPolicy)properties.get("policy");
    encoder.setComponentTypePredicate(policy.getComponentTypeIncludedInModel());
    encoder.setRelationTypePredicate(policy.getRelationTypeIncludeInModel());

  }
  
  @Override
  public void serialize(BComponent component) throws IOException
  {
    Optional<BIDataValue> optCloudId = TagUtil.getCloudId(component);
    // Components without a cloud id are skipped and nothing is written for them.
    if(optCloudId.isPresent()) {
      String cloudId = optCloudId.get().toString();
      // The key goes on the shared plugin before encoding, since the encoder writes through that
      // same plugin.
      plugin.key(cloudId);
      encoder.encode(component.getName(), component, 0);
    }
  }

  @Override
  public void close() throws IOException
  {
    if(encoder != null) {
      encoder.close();
      // Clearing the field makes a repeated close a no-op.
      encoder = null;
    }
  }

  private final ModelEncoderPlugin plugin;
  private ComponentEncoder encoder;
}
