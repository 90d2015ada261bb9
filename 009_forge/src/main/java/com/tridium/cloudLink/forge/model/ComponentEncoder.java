/*
 * Encodes a component into the cloud model: after the base fields it writes an array of implied
 * tags, an array of relations, and an array of links in and out, each entry wrapped in a "p"
 * element. Typed data values are mapped to matching plugin attribute calls, and endpoint cloud ids
 * are read or assigned through the channel config. Callers supply the config and may narrow which
 * components and relations are included through the setters before encoding.
 */
package com.tridium.cloudLink.forge.model;

import com.tridium.clUtils.util.TagUtil;
import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.util.CloudLinkForgeTagUtil;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.sys.tag.ComponentTags;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BNumber;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.util.ImpliedTags;

/**
 * Encoder that adds component cloud ids, implied tags, relations and links
 * to the encoded model.
 */
public final class ComponentEncoder
  extends DefaultValueDocEncoder
{
  public ComponentEncoder(IEncoderPlugin plugin) throws IOException
  {
    super(plugin);
  }

  /**
   * Same as the plugin-only constructor, but passes a context to the base encoder.
   */
  public ComponentEncoder(IEncoderPlugin plugin, Context cx)
    throws IOException
  {
    super(plugin, cx);
  }

  /**
   * Picks the plugin overload by value type: booleans as boolean, integers and longs as long,
   * floats and doubles as double, and any other value as its encoded string. It returns the plugin
   * so callers can chain endAttr.
   */
  public IEncoderPlugin attr(String name, BIDataValue val) throws IOException {
    if(val instanceof BBoolean) {
      return plugin.attr(name, ((BBoolean)val).getBoolean());
    }
    else if (val instanceof BInteger || val instanceof BLong) {
      // The cast makes the compiler pick the long overload declared on the ModelEncoderPlugin
      // type, not the one on the plain interface.
      if (plugin instanceof ModelEncoderPlugin)
        return ((ModelEncoderPlugin)plugin).attr(name, ((BNumber)val).getLong());
      else
        return plugin.attr(name, ((BNumber)val).getLong());
    }
    else if(val instanceof BFloat || val instanceof BDouble) {
      return plugin.attr(name, (((BNumber)val).getDouble()));
    }
    else {
      return plugin.attr(name, val.encodeToString());
    }
  }

  @Override
  protected void encodingComponent(BComponent comp) throws IOException
  {
    try
    {
      // Base fields are written first; the three arrays below follow them in a fixed order: tags,
      // relations, links.
      super.encodingComponent(comp);

      // Each array is closed in a finally block, so a failure inside still leaves the output
      // nested correctly for the next array.
      startArray(TAGS_NAME);
      try
      {
        TagDictionaryService tagDictionaryService = comp.getTagDictionaryService();
        // Without a tag dictionary service, the tags array is written empty.
        if (tagDictionaryService  != null)
        {
          ImpliedTags impliedTags = new ImpliedTags(tagDictionaryService, comp);
          ComponentTags componentTags = new ComponentTags(comp);
          // Only implied tags that are not already stored on the component are written, so stored
          // tags are not repeated.
          impliedTags.getAll().stream()
                             .filter(t -> !componentTags.contains(t.getId()))
                             .forEach(t -> {
                               Id id = t.getId();
                               String qn = id.getQName();
                               BIDataValue v = t.getValue();
                               try
                               {
                                 start(PROPERTY_NAME);
                                 try
                                 {
                                   // The tag's qualified name is used as the attribute name, and
                                   // attr returns the plugin on which endAttr closes the
                                   // attribute.
                                   attr(qn, v).endAttr();
                                 }
                                 finally
                                 {
                                   end(PROPERTY_NAME);
                                 }
                               }
                               catch (IOException ignore)
                               {
                                 log.finest("Unable to encode tag: " + id);
                               }
                             });
        }
      }
      finally
      {
        endArray();
      }

      startArray(RELATIONS_NAME);
      try
      {
        // A relation is kept only if it passes both the configured relation predicate and the
        // cloud-link model filter.
        comp.relations().getAll()
                        .stream()
                        .filter(relationTypeIncludedInModel.and(CloudLinkTagUtil.relationIncludedInModel))
                        .forEach(r -> {
                          try
                          {
                            start(PROPERTY_NAME);
                            try
                            {
                              attr(RELATION_ID_NAME, r.getId().toString());
                              attr(INBOUND_NAME, r.isInbound());
                              // Reads the endpoint's cloud id, or assigns one through config, so
                              // setConfig must be called before relations are encoded.
                              attr(CLOUD_ID_NAME, CloudLinkForgeTagUtil.getOrAddCloudId(config, (BIEntity) r.getEndpoint()));
                            }
                            finally
                            {
                              end(PROPERTY_NAME);
                            }
                          }
                          catch (IOException e)
                          {
                            log.finest("Unable to encode relation: " + r.getId().toString());
                          }
                        });
      }
      finally
      {
        endArray();
      }

      startArray(LINKS);
      try
      {
        // links on transient slots (flag 2) are skipped
        Arrays.stream(comp.getKnobs())
              .filter(k -> (k.getLink().getParent().getFlags(k.getLink().getPropertyInParent()) & 2) == 0
                          && !CloudLinkTagUtil.entityExcludedFromModel.test(k.getTargetComponent()))
              .forEach(k -> {
                // Links whose target has no cloud id are silently left out.
                TagUtil.getCloudId(k.getTargetComponent()).ifPresent(cid -> {
                  try
                  {
                    start(PROPERTY_NAME);
                    try
                    {
                      attr(SOURCE_SLOT, k.getSourceSlotName());
                      attr(TARGET_ID, cid.encodeToString()); // receiving component cloud id
                      attr(TARGET_SLOT, k.getTargetSlotName());
                    }
                    finally
                    {
                      end(PROPERTY_NAME);
                    }
                  }
                  catch (IOException e)
                  {
                    log.finest("Unable to encode link: " + k.getLink().toString());
                  }
                });
              });
        // getLinks gives incoming links, so these entries record the source component's cloud id.
        Arrays.stream(comp.getLinks())
                .filter(s -> (s.getParent().getFlags(s.getPropertyInParent()) & 2) == 0
                             && !CloudLinkTagUtil.entityExcludedFromModel.test(s.getSourceComponent()))
                .forEach(s -> {
                  TagUtil.getCloudId(s.getSourceComponent()).ifPresent(cid -> {
                    try
                    {
                      start(PROPERTY_NAME);
                      try
                      {
                        attr(SOURCE_ID, cid.encodeToString()); // source component cloud id
                        attr(SOURCE_SLOT, s.getSourceSlotName());
                        attr(TARGET_SLOT, s.getTargetSlotName());
                      }
                      finally
                      {
                        end(PROPERTY_NAME);
                      }
                    }
                    catch (IOException e)
                    {
                      log.finest("Unable to encode link: " + s.toString());
                    }
                  });
                });
      }
      finally
      {
        endArray();
      }
    }
    catch(Exception ex)
    {
      // Any failure ends the encoding of this component without passing the error on. The stack
      // trace is attached only when FINE logging is on, and a component without a cloud id is
      // logged as "not set".
      log.log(Level.WARNING, "error serializing component with id " + TagUtil.getCloudId(comp).orElseGet(() -> BString.make("not set")),
        log.isLoggable(Level.FINE) ? ex : null);
    }
  }

  /**
   * Encodes the cloud id of a component stub, if the component is included in the model.
   *
   * @param c
   */
  protected void encodingComponentStub(BComponent c) throws IOException {
    // A stub writes only the cloud id, and only when the component passes both the type predicate
    // and the model filter. If either check fails, nothing is written.
    if(componentTypeIncludedInModel.test(c) && CloudLinkTagUtil.entityIncludedInModel.test(c)) {
      plugin.attr(CLOUD_ID_NAME, CloudLinkForgeTagUtil.getOrAddCloudId(config, c));
    }
  }

  public void setConfig(BForgeModelChannelConfig c) {
    this.config = c;
  }

  public void setComponentTypePredicate(Predicate<BComponent> componentTypePredicate) {
    componentTypeIncludedInModel = componentTypePredicate;
  }

  public void setRelationTypePredicate(Predicate<Relation> relationTypePredicate) {
    relationTypeIncludedInModel = relationTypePredicate;
  }

  private static final Logger log = Logger.getLogger("cloudLink.channel.model");
  /**
   * Attribute and element names below appear in the encoded model output, so changing them changes
   * the output.
   */
  private static final String CLOUD_ID_NAME = "cId";
  private static final String RELATION_ID_NAME = "rId";

  public static final String PROPERTY_NAME = "p";
  public static final String TYPE_NAME = "t";
  private static final String INBOUND_NAME = "inbound";
  public static final String TAGS_NAME = "tags";
  public static final String RELATIONS_NAME = "relations";
  public static final String LINKS = "links";
  public static final String SOURCE_ID = "sourceId";
  public static final String SOURCE_SLOT = "sourceSlot";
  public static final String TARGET_ID = "targetId";
  public static final String TARGET_SLOT = "targetSlot";

  private BForgeModelChannelConfig config;
  /**
   * Default predicates accept everything until the setters narrow them.
   */
  private Predicate<BComponent> componentTypeIncludedInModel = c -> true;
  private Predicate<Relation> relationTypeIncludedInModel = r -> true;
}
