/*
 * Adds cloud tags to history configurations and encodes them into the model. The constructor sets
 * up a ComponentEncoder from the channel config and export policy. It also resolves the
 * BCloudIdManager through the channel's connection service. For each history the manager knows,
 * serialize writes a set of tags onto the history config with CompUtil.setOrAdd: the history id,
 * the cloud id, the telemetry id, the data type, the type spec, and tags derived from the value
 * facets. It then keys the plugin with the cloud id and encodes the config, so the new tags are
 * part of what gets encoded.
 */
package com.tridium.cloudLink.forge.msg;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.channel.BAbstractClientChannel;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.model.ComponentEncoder;
import com.tridium.cloudLink.forge.model.ModelEncoderPlugin;
import com.tridium.cloudLink.model.BModelExportPolicy;
import com.tridium.cloudLink.objectIdentity.BCloudIdManager;
import com.tridium.tagdictionary.BNiagaraTagDictionary;
import com.tridium.util.CompUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.units.BUnit;

public class ForgeFileHistoryConfigSerializer implements IForgeModelEntitySerializer<BHistoryConfig>, AutoCloseable
{
  
  public ForgeFileHistoryConfigSerializer(BForgeModelChannelConfig config, Map<String, Object> resources, ModelEncoderPlugin plugin) throws IOException
  {
    this.config = config;
    this.plugin = plugin;
    
    encoder = new ComponentEncoder(plugin);
    encoder.setEncodeTransients(false);
    encoder.setConfig(config);
    
    // As with the other serializers, the resources map must carry a BModelExportPolicy under
    // "policy". Otherwise a NullPointerException or ClassCastException follows.
    BModelExportPolicy policy = (BModelExportPolicy)resources.get("policy");
    encoder.setComponentTypePredicate(policy.getComponentTypeIncludedInModel());
    encoder.setRelationTypePredicate(policy.getRelationTypeIncludeInModel());

    // The manager is resolved once, at construction time. If the channel, its connection service
    // or the manager is absent, an IllegalStateException is thrown, so no serializer exists
    // without one.
    manager = config.getChannel()
      .flatMap(BAbstractClientChannel::getConnectionService)
      .map(BCloudConnectionService::getCloudIdManager)
      .orElseThrow(() -> new IllegalStateException("Unable to get CloudIdManager while trying to serialize history model data."));
  }
  
  @Override
  public void serialize(BHistoryConfig historyConfig) throws IOException
  {
    BHistoryId histId = historyConfig.getId();
    // A history that the manager has no cloud id for is skipped entirely: no tags are added and
    // nothing is encoded.
    Optional<String> optCloudId = manager.getHistoryCloudId(histId);
    
    if (optCloudId.isPresent()) {
      
      // Every tag is applied to the history config before encode is called, so the encoded output
      // includes them.
      CompUtil.setOrAdd(
        historyConfig,
        SlotPath.escape(BNiagaraTagDictionary.HISTORY.getQName()),
        BString.make(historyConfig.getId().encodeToString()),
        90113,
        BFacets.NULL,
        null
      );
      
      String cloudId = optCloudId.get();
      
      CompUtil.setOrAdd(
        historyConfig,
        CloudLinkConstants.ESCAPED_CLOUD_ID_TAG,
        BString.make(cloudId),
        90113,
        BFacets.NULL,
        null
      );
      
      // The telemetry id tag carries the same value as the cloud id tag.
      CompUtil.setOrAdd(
        historyConfig,
        SlotPath.escape("nc:telemetryId"),
        BString.make(cloudId),
        90113,
        BFacets.NULL,
        null
      );
      
      // The channel config maps the record type's type info to the data type string.
      CompUtil.setOrAdd(
        historyConfig,
        CloudLinkConstants.ESCAPED_DATA_TYPE_TAG,
        BString.make(config.getDataType(historyConfig.getRecordType().getTypeInfo())),
        90113,
        BFacets.NULL,
        null
      );
      
      CompUtil.setOrAdd(
        historyConfig,
        SlotPath.escape(BNiagaraTagDictionary.TYPE_ID.getQName()),
        BString.make(historyConfig.getType().getTypeSpec().encodeToString()),
        81921,
        BFacets.NULL,
        null
      );
      
      // valueFacets may be absent. A null value skips all facet-derived tags, and a non-null value
      // must be BFacets or the cast fails.
      BFacets facets = (BFacets)historyConfig.get("valueFacets");
      if (facets != null) {
        String[] keys = facets.list();
        for (String key : keys) {
          // Only the keys range, units, trueText and falseText produce tags. Any other facet key
          // is ignored.
          switch (key) {
            case "range":
              BEnumRange range = (BEnumRange)facets.get(key);
              int[] ordinals = range.getOrdinals();
              // Example: ordinals 0 and 1 tagged off and on give "{off=0,on=1}". An empty range
              // gives "{}".
              String rangeString = Arrays.stream(ordinals)
                .mapToObj(o -> range.getTag(o) + '=' + o)
                .collect(Collectors.joining(",", "{", "}"));
              
              CompUtil.setOrAdd(
                historyConfig,
                RANGE,
                BString.make(rangeString),
                81921,
                BFacets.NULL,
                null
              );
              
              break;
            case "units":
              BUnit unit = (BUnit)facets.get(key);
              // A NULL unit adds no units tag, so any units tag from an earlier serialize stays as
              // it was.
              if (unit != BUnit.NULL) {
                CompUtil.setOrAdd(
                  historyConfig,
                  UNITS,
                  BString.make(unit.toString()),
                  81921,
                  BFacets.NULL,
                  null
                );
              }
              break;
            case "trueText":
              // The trueText and falseText values are copied as the facet's own BValue, with no
              // conversion to a string.
              CompUtil.setOrAdd(
                historyConfig,
                TRUE_TEXT,
                (BValue)facets.get(key),
                81921,
                BFacets.NULL,
                null
              );
              break;
            case "falseText":
              CompUtil.setOrAdd(
                historyConfig,
                FALSE_TEXT,
                (BValue)facets.get(key),
                81921,
                BFacets.NULL,
                null
              );
              break;
          }
        }
      }
      
      this.plugin.key(cloudId);
      encoder.encode(historyConfig.getName(), historyConfig, 0);
    }
  }
  
  @Override
  public void close() throws IOException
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
  
  /**
   * The escaped tag names are computed once and reused for every history.
   */
  private static final String RANGE = SlotPath.escape("n:range");
  private static final String UNITS = SlotPath.escape("n:units");
  private static final String TRUE_TEXT = SlotPath.escape("n:trueText");
  private static final String FALSE_TEXT = SlotPath.escape("n:falseText");
  
  private final BForgeModelChannelConfig config;
  private final ModelEncoderPlugin plugin;
  
  private final ComponentEncoder encoder;
  private final BCloudIdManager manager;
  
  // </editor-fold>
}
