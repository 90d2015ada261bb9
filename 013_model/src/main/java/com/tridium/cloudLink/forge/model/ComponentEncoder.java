/*
 * Encodes a component for the cloud model: after the base encoding writes the component's
 * properties, it appends three arrays, "tags", "relations" and "links", each holding one "p" entry
 * per item written. The items are the implied tags not already on the component, the relations
 * accepted by both relation predicates, and the links whose far end has a cloud id. A child
 * component stub gets only a cloud id, and only when both component predicates accept it. The
 * setters supply the config used in cloud-id lookups and the two predicates, so call them before
 * encoding starts.
 */
package com.tridium.cloudLink.forge.model;

import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.util.CloudLinkForgeTagUtil;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.sys.tag.ComponentTags;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BNumber;
import javax.baja.sys.Context;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.util.ImpliedTags;

public final class ComponentEncoder
    extends DefaultValueDocEncoder
{
  public ComponentEncoder(ValueDocEncoder.IEncoderPlugin plugin)
    throws IOException
  {
    super(plugin);
  }

  public ComponentEncoder(ValueDocEncoder.IEncoderPlugin plugin, Context cx)
    throws IOException
  {
    super(plugin, cx);
  }

  /**
   * Maps a data value onto the plugin's typed attr overloads: booleans stay boolean, BInteger and
   * BLong become long, BFloat and BDouble become double, and any other value falls back to its
   * toString(null) text; for example a BInteger of 5 is written as the number 5, not the string
   * "5".
   */
  public ValueDocEncoder.IEncoderPlugin attr(String name, BIDataValue value)
    throws IOException
  {
    if (value instanceof BBoolean) return plugin.attr(name, ((BBoolean)value).getBoolean());
    else if (value instanceof BInteger || value instanceof BLong)
    {
      if (plugin instanceof ModelEncoderPlugin) return ((ModelEncoderPlugin)plugin).attr(name, ((BNumber)value).getLong());
      else return plugin.attr(name, ((BNumber)value).getLong());
    }
    else if (value instanceof BFloat || value instanceof BDouble)
    {
      return plugin.attr(name, ((BNumber)value).getDouble());
    }
    else
    {
      return plugin.attr(name, value.toString(null));
    }
  }

  @Override
  protected void encodingComponent(BComponent comp) throws IOException {
    // properties
    super.encodingComponent(comp);

    // The tags array is opened and closed whether or not a tag dictionary exists, so a component
    // without one still produces an empty "tags" array.
    startArray("tags");

    TagDictionaryService tagDictionary = comp.getTagDictionaryService();
    if ( tagDictionary != null) {
      // Only implied tags are written, and any whose id is already among the component's own tags
      // is filtered out by the contains check.
      ImpliedTags impliedTags = new ImpliedTags(tagDictionary, comp);
      ComponentTags dirTags = new ComponentTags(comp);
      impliedTags.getAll().stream()
          .filter(tag -> !dirTags.contains(tag.getId()))
          .forEach(tag -> {
            Id id = tag.getId();
            String name = id.getQName();
            BIDataValue value = tag.getValue();
            // An IOException for one tag is logged at finest and the loop moves on, so one bad tag
            // value does not stop the rest of the component from encoding.
            try {
              start("p");
              // Each tag becomes a "p" entry whose single attribute is keyed by the tag's
              // qualified name, e.g. a tag n:foo with value true gives an entry with n:foo set to
              // true.
              attr(name, value).end("p").endAttr();
            } catch (IOException e) {
              log.finest("Unable to encode tag: " + id);
            }
          });
    }

    endArray();

    startArray("relations");

    // A relation is kept only when both the configurable relation predicate and the shared
    // relationIncludedInModel test accept it.
    comp.relations().getAll().stream()
        .filter(relationTypeIncludedInModel.and(CloudLinkTagUtil.relationIncludedInModel))
        .forEach(relation -> {
          try {
            start("p");
            attr("rId", relation.getId().toString());
            attr("inbound", relation.isInbound());
            // The endpoint's cloud id comes from getOrAddCloudId with the current config.
            attr(CLOUD_ID_NAME, CloudLinkForgeTagUtil.getOrAddCloudId(config, (BIEntity) relation.getEndpoint()));
            end("p");
          } catch (IOException e) { log.finest("Unable to encode relation: " + relation.getId().toString()); }
        });

    endArray();

    // Outbound entries record the target's cloud id and inbound entries the source's, each with
    // both slot names; a link is skipped when bit value 2 is set in its slot's flags in the
    // parent, or when the far component is excluded from the model.
    startArray("links");

    // links coming from this component (outbound)
    Arrays.stream(comp.getKnobs())
        .filter(knob -> (knob.getLink().getParent().getFlags(knob.getLink().getPropertyInParent()) & 2) == 0
            && !CloudLinkTagUtil.entityExcludedFromModel.test(knob.getTargetComponent()))
        .forEach(knob -> {
          // Unlike relations, links use getCloudId, which yields an Optional; a target without a
          // cloud id gets no entry at all.
          CloudLinkTagUtil.getCloudId(knob.getTargetComponent()).ifPresent(cId ->
          {
            try {
              start("p");
              attr("sourceSlot", knob.getSourceSlotName());
              attr(TARGET_ID, cId.encodeToString());
              attr("targetSlot", knob.getTargetSlotName());
              end("p");
            } catch (IOException e) { log.finest("Unable to encode link: " + knob.getLink().toString()); }
          });
        });

    // links into this component (inbound)
    Arrays.stream(comp.getLinks())
        .filter(link -> (link.getParent().getFlags(link.getPropertyInParent()) & 2) == 0
            && !CloudLinkTagUtil.entityExcludedFromModel.test(link.getSourceComponent()))
        .forEach(link -> {
          // Mirrors the outbound case: the source's cloud id goes under sourceId, and a source
          // without one is left out.
          CloudLinkTagUtil.getCloudId(link.getSourceComponent()).ifPresent(cId ->
          {
            try {
              start("p");
              attr(SOURCE_ID, cId.encodeToString());
              attr("sourceSlot", link.getSourceSlotName());
              attr("targetSlot", link.getTargetSlotName());
              end("p");
            } catch (IOException e) { log.finest("Unable to encode link: " + link.toString()); }
          });
        });
    endArray();
  }

  /**
   * Writes the cloud id of the component if it is included in the model.
   */
  @Override
  protected void encodingComponentStub(BComponent c)
      throws IOException {
    // Both the configurable type predicate and the shared entityIncludedInModel test must pass, or
    // the stub carries no cloud id.
    if(componentTypeIncludedInModel.test(c)
        && CloudLinkTagUtil.entityIncludedInModel.test(c)) {
      plugin.attr(CLOUD_ID_NAME, CloudLinkForgeTagUtil.getOrAddCloudId(config, c));
    }
  }

  //region config for encoding system components and slots
  public void setConfig(BForgeModelChannelConfig config) {
    this.config = config;
  }

  public void setComponentTypePredicate(Predicate<BComponent> componentTypePredicate) {
    this.componentTypeIncludedInModel = componentTypePredicate;
  }

  public void setRelationTypePredicate(Predicate<Relation> relationTypePredicate) {
    this.relationTypeIncludedInModel = relationTypePredicate;
  }
  //endregion

  private final static Logger log = Logger.getLogger("cloudLink.channel.model");

  private final static String CLOUD_ID_NAME = "cId";
  private final static String RELATION_ID_NAME = "rId";
  public final static String PROPERTY_NAME = "p";
  public final static String TYPE_NAME = "t";
  private final static String INBOUND_NAME = "inbound";

  public final static String TAGS_NAME = "tags";
  public final static String RELATIONS_NAME = "relations";
  public final static String LINKS = "links";
  public final static String SOURCE_ID = "sourceId";
  public final static String SOURCE_SLOT = "sourceSlot";
  public final static String TARGET_ID = "targetId";
  public final static String TARGET_SLOT = "targetSlot";

  /**
   * Passed to every getOrAddCloudId call; stays null until setConfig is called.
   */
  private BForgeModelChannelConfig config;

  /**
   * With the default predicates, only the CloudLinkTagUtil tests decide which stubs and relations
   * are encoded.
   */
  private Predicate<BComponent> componentTypeIncludedInModel =
      c -> true; // default to include all component types

  private Predicate<Relation> relationTypeIncludedInModel =
      r -> true; // default to include all relations
}
