/*
 * Encodes a component tree into a model document, extending the default encoder so each component
 * also carries an array of its implied tags and an array of its relations, with each relation's
 * endpoint named by cloud id. The attr override keeps value types: booleans and numbers reach the
 * plugin as typed values, and everything else as text. Before encoding, callers set the channel
 * config, which the cloud id lookups for stubs and relation endpoints use, and may replace the
 * component and relation filters.
 */
package com.tridium.cloudLink.forge.model;

import com.tridium.cloudLink.forge.channel.BForgeModelChannelConfig;
import com.tridium.cloudLink.forge.util.CloudLinkForgeTagUtil;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.sys.tag.ComponentTags;

import java.io.IOException;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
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

public class ComponentEncoder
               extends DefaultValueDocEncoder
{
   public ComponentEncoder(IEncoderPlugin plugin)
      throws IOException
   {
      super(plugin);
   }

   public ComponentEncoder(IEncoderPlugin plugin, Context cx)
      throws IOException
   {
      super(plugin, cx);
   }

   @Override
   public IEncoderPlugin attr(String key, BIDataValue dv)
      throws IOException
   {
      if (dv instanceof BBoolean)
      {
         return plugin.attr(key, ((BBoolean)dv).getBoolean());
      }

      // Only ModelEncoderPlugin is shown here with an attr(String, long) overload; the cast
      // selects it, while the other branch resolves against the plugin's declared interface.
      if (dv instanceof BInteger || dv instanceof BLong)
      {
         // use the model plugin's long overload when available
         if (plugin instanceof ModelEncoderPlugin)
         {
            return ((ModelEncoderPlugin)plugin).attr(key, ((BNumber)dv).getLong());
         }
         else
         {
            return plugin.attr(key, ((BNumber)dv).getLong());
         }
      }

      if (dv instanceof BFloat || dv instanceof BDouble)
      {
         return plugin.attr(key, ((BNumber)dv).getDouble());
      }

      // Every other data value is written as its toString(null) text.
      return plugin.attr(key, dv.toString(null));
   }

   @Override
   protected void encodingComponent(BComponent c)
      throws IOException
   {
      // The base encoding runs first, so the tags and relations arrays come after whatever the
      // base encoder writes for this component.
      super.encodingComponent(c);

      // The tags array is always opened and closed, so it is empty when the component has no tag
      // dictionary service.
      startArray(TAGS_NAME);

      TagDictionaryService tds = c.getTagDictionaryService();
      if (tds != null)
      {
         // encode implied tags of this component (no direct tags)
         ImpliedTags it = new ImpliedTags(tds, c);
         ComponentTags ct = new ComponentTags(c);
         // Only implied tags that the component does not also hold directly are written; each
         // becomes its own object with one key, the tag's qualified name, holding the value typed
         // by attr.
         it.getAll().stream()
           .filter(imt -> !ct.contains(imt.getId()))
           .forEach(t ->
            {
               Id id = t.getId();
               String tagName = id.getQName();
               BIDataValue tagValue = t.getValue();
               try
               {
                  start(PROPERTY_NAME);
                  attr(tagName, tagValue).end(PROPERTY_NAME).endAttr();
               }
               catch (IOException ignore)
               {
                  // A failing tag is logged at finest and skipped, so the remaining tags are still
                  // attempted.
                  log.finest("Unable to encode tag: "+id);
               }
            });
      }

      endArray();

      startArray(RELATIONS_NAME);
      // A relation is written only when it passes both the settable relation filter and the shared
      // model-inclusion rule; each becomes an object holding its relation id, whether it is
      // inbound, and its endpoint's cloud id.
      c.relations().getAll()
       .stream()
       .filter(relationTypeIncludedInModel.and(CloudLinkTagUtil.relationIncludedInModel))
       .forEach(r ->
        {
           try
           {
              start(PROPERTY_NAME);
              attr(RELATION_ID_NAME, r.getId().toString());
              attr(INBOUND_NAME, r.isInbound());
              // The endpoint is cast to BIEntity and its cloud id is obtained through the channel
              // config, so config must be set before any relation is encoded.
              attr(CLOUD_ID_NAME, CloudLinkForgeTagUtil.getOrAddCloudId(config, (BIEntity) r.getEndpoint()));
              end(PROPERTY_NAME);
           }
           catch (IOException e)
           {
              log.finest("Unable to encode relation: "+r.getId().toString());
           }
        });

      endArray();
   }

   @Override
   protected void encodingComponentStub(BComponent c)
      throws IOException
   {
      // A stub carries only a cloud id, and only when the component passes both the type filter
      // and the shared model-inclusion rule; otherwise nothing is written for it here.
      if (componentTypeIncludedInModel.test(c) && CloudLinkTagUtil.entityIncludedInModel.test(c))
      {
         plugin.attr(CLOUD_ID_NAME, CloudLinkForgeTagUtil.getOrAddCloudId(config, c));
      }
   }

   public void setConfig(BForgeModelChannelConfig config)
   {
      this.config = config;
   }

   public void setComponentTypePredicate(Predicate<BComponent> predicate)
   {
      componentTypeIncludedInModel = predicate;
   }

   public void setRelationTypePredicate(Predicate<Relation> predicate)
   {
      relationTypeIncludedInModel = predicate;
   }

   protected static final Logger log = Logger.getLogger("cloudLink.channel.model");

   protected static final String CLOUD_ID_NAME = "cId";
   protected static final String RELATION_ID_NAME = "rId";
   public static final String PROPERTY_NAME = "p";
   public static final String TYPE_NAME = "t";
   protected static final String INBOUND_NAME = "inbound";
   public static final String TAGS_NAME = "tags";
   public static final String RELATIONS_NAME = "relations";

   protected BForgeModelChannelConfig config;
   /**
    * Both filters accept everything until replaced, so leaving a setter uncalled excludes nothing.
    */
   protected Predicate<BComponent> componentTypeIncludedInModel = c -> true;
   protected Predicate<Relation> relationTypeIncludedInModel = r -> true;
}
