package com.tridium.cloudLink.tag;

import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.model.ModelConstants;
import com.tridium.cloudLink.tag.condition.BIsPointProxyTypeCondition;
import com.tridium.tagdictionary.condition.BIsTypeCondition;
import com.tridium.util.CompUtil;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.Tags;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.util.BTypeSpec;

public final class CloudLinkTagUtil {
  private CloudLinkTagUtil() {}

  /**
   * Methods here log a stack trace only when FINE is loggable for this logger.
   */
  final static Logger log = Logger.getLogger("cloudLink.tag");

  /**
   * Gets, or adds if missing, a smart tag dictionary given a namespace and dictionary location.
   * The location can either be an ord, or an ord to a bog file that contains the dictionary.
   * The ord to the bog file will be resolved by the {@link ValueDocDecoder} to deserialize a dictionary
   * component.
   *
   * @param namespace Namespace of the tag dictionary folder to load
   * @param dictionaryLocation Ord location of the tag dictionary folder
   * @return a re-hydrated tag dictionary object
   */
  public static BSmartTagDictionary getOrAddTagDictionary(String namespace, String dictionaryLocation) {
    BTagDictionaryService tagDictionaryService = (BTagDictionaryService)Sys.getService(BTagDictionaryService.TYPE);

    // The dictionary is added only when the namespace is missing. If an existing dictionary under
    // that namespace is not a smart dictionary, this cast throws ClassCastException.
    return (BSmartTagDictionary)tagDictionaryService.getTagDictionary(namespace)
      .orElseGet(() -> addTagDictionary(namespace, dictionaryLocation));
  }

  /**
   * Adds a tag dictionary to the tag dictionary service given its namespace and location where the location
   * can either be an ord, or an ord to a bog file that contains the dictionary.
   * The ord to the bog file will be resolved by the {@link ValueDocDecoder} to deserialize a dictionary
   * component.
   *
   * @param namespace unique namespace for the tag dictionary.
   * @param dictionaryLocation ord location for the tag dictionary.
   * @return a re-hydrated tag dictionary object
   */
  public static BSmartTagDictionary addTagDictionary(String namespace, String dictionaryLocation) {
    //Get a handle on the tag dictionary service
    BTagDictionaryService tagDictionaryService = (BTagDictionaryService)Sys.getService(BTagDictionaryService.TYPE);
    try {
      //Do we have a .bog or db ord ?
      if (dictionaryLocation.endsWith(".bog")) {
        //Decode the ord to a Baja component, it will be a component container that holds the actual dictionary.
        BComponent dictFolder;
        // The decoder is closed before importing, so only the decoded component outlives this
        // block.
        try (ValueDocDecoder docDecoder = new ValueDocDecoder(BOrd.make(dictionaryLocation))){
          dictFolder = docDecoder.decodeDocument().asComponent();
        }
        // This returns null if no dictionary under dictFolder has the requested namespace.
        return (BSmartTagDictionary)importTagDictionaries(dictFolder, namespace);
      } else {
        BSmartTagDictionary smartTagDictionary = (BSmartTagDictionary)BOrd.make(dictionaryLocation).resolve().get();
        // The resolved dictionary is marked under its own name and then placed in the service.
        Mark mark = new Mark(smartTagDictionary, smartTagDictionary.getName());
        mark.copyTo(tagDictionaryService, null);
        // If the copied dictionary's namespace differs from the one given, get() throws
        // NoSuchElementException, and the catch rethrows it as RuntimeException.
        return (BSmartTagDictionary)tagDictionaryService.getTagDictionary(namespace).get();
      }
    } catch (Exception e) {
      String errorMessage = String.format("Unable to load tag dictionary from %s with namespace %s",
        dictionaryLocation, namespace);
      // The stack trace goes to the log only at FINE. It is always chained into the rethrown
      // exception.
      log.log(Level.SEVERE, errorMessage, (log.isLoggable(Level.FINE) ? e : null));
      throw new RuntimeException(errorMessage, e);
    }
  }

  /**
   * Make a tag rule that is filtering on a particular point type using the point proxy extension type. Can be used
   * as a condition for a tag dictionary rule.
   *
   * @param typeSpec particular type spec for the proxy extension.
   * @return the instance of the tag rule class.
   */
  public static BTagRule makeProxyPointTagRule(String typeSpec)
  {
    // The condition matches points by their proxy extension type, not by the point's own type.
    BIsPointProxyTypeCondition condition = new BIsPointProxyTypeCondition();
    condition.setProxyExtType(BTypeSpec.make(typeSpec));
    BTagRule rule = new BTagRule();
    rule.setCondition(condition);

    return rule;
  }

  /**
   * Make a tag rule that is filtering on a given type.
   *
   * @param typeSpec type spec for the object.
   * @return the instance of the tag rule class.
   */
  public static BTagRule makeTagRule(String typeSpec) {
    // The condition matches objects by their own type.
    BIsTypeCondition condition = new BIsTypeCondition();
    condition.setObjectType(BTypeSpec.make(typeSpec));
    BTagRule rule = new BTagRule();
    rule.setCondition(condition);

    return rule;
  }

  /**
   * Create a tag object with the list of property slot names.
   *
   * @param driverSlotNames list of slot names to add to the tag property slots.
   * @return the instance of the tag class.
   */
  public static BPropertySuppliedTag createTag(List<String> driverSlotNames) {
    BPropertySuppliedTag tag = new BPropertySuppliedTag();
    BVector v = new BVector();   // names of the properties to read
    // BPropertySuppliedTag.getTag reads only the slot names; each string value merely mirrors its
    // name. The list order becomes the order of the joined values.
    driverSlotNames.forEach(slotName ->  v.add(slotName, BString.make(slotName)));
    tag.setPropertyNames(v);
    return tag;
  }

  /**
   * Create a tag object with the list of property slot names and a separator.
   *
   * @param separator string to use as separator in the final tag value.
   * @param driverSlotNames list of slot names to add to the tag property slots.
   * @return the instance of the tag class.
   */
  public static BPropertySuppliedTag createTag(String separator, List<String> driverSlotNames) {
    // This is the same as createTag(List) but replaces the default ":" separator.
    BPropertySuppliedTag tag = new BPropertySuppliedTag();
    tag.setSeparator(separator);
    BVector v = new BVector();   // names of the properties to read
    driverSlotNames.forEach(slotName ->  v.add(slotName, BString.make(slotName)));
    tag.setPropertyNames(v);
    return tag;
  }

  /**
   * Return an optional containing the tag value if the given entity contains the given tag id. Else, the optional
   * is empty.
   */
  public static Optional<BIDataValue> getTag(BIEntity entity, Id tagId) {
    //Handle a null entity safely.
    if (entity == null) return Optional.empty();

    Tags tags = entity.tags();
    // contains is checked first, so an entity with null tags, or without the id, yields an empty
    // optional.
    if (tags != null && tags.contains(tagId)) {
      return tags.get(tagId);
    }

    return Optional.empty();
  }

  /**
   * Return an optional containing the cloud id value if the given entity has a cloud id tag. Else, the optional
   * is empty.
   */
  public static Optional<BIDataValue> getCloudId(BIEntity entity) {
    // This is empty when the entity is null or lacks the tag.
    return getTag(entity, CloudLinkConstants.CLOUD_ID);
  }


  /**
   * Return an optional containing a telemetry Id tag value if the given entity has a telemetry id tag.
   * Otherwise, the optional is empty.
   */
  public static Optional<BIDataValue> getTelemetryId(BIEntity entity) {
    return getTag(entity, CloudLinkConstants.TELEMETRY_ID);
  }

  public static boolean hasTag(BIEntity entity, Id tagId) {
    return getTag(entity, tagId).isPresent();
  }

  public static boolean hasCloudId(BIEntity entity) {
    return getCloudId(entity).isPresent();
  }

  /**
   * Return an optional containing the model id value if the given entity has a model id tag. Else, the optional
   * is empty.
   */
  public static Optional<BIDataValue> getModelId(BIEntity entity) {
    return getTag(entity, ModelConstants.MODEL_ID);
  }

  public static boolean hasModelId(BIEntity entity) {
    return getModelId(entity).isPresent();
  }


  /**
   * Add a tag to the given entity with the given slot flags. Tagging
   * a component will always be a tag on a property. All other entities are
   * tagged through their tags.
   */
  public static boolean addTag(BIEntity entity, Id tagId, BIDataValue tagValue, int slotFlags)  {
    if (entity == null) {
      log.finest("addTag called with null entity");
      return false;
    }

    try {
      // An existing tag is never overwritten. A repeat call returns false, so addCloudId and
      // getOrAddModelId throw instead of replacing the value.
      if (!hasTag(entity, tagId)) {
        //if an component, we need to add it as new property because the tag will be a property.
        if (entity instanceof BComponent) {
          BComponent component = (BComponent)entity;
          // A component's tag is stored as a property named by the escaped qname, with the value
          // converted to a BValue. The 0x4000 bit is always added to the caller's flags.
          component.add(SlotPath.escape(tagId.getQName()), (BValue)tagValue.as(BValue.class), slotFlags | 0x4000);
        }
        else {
          //we have a Tagable object so add it as a tag.
          Tags tags = entity.tags();
          Tag tag = new Tag(tagId, tagValue);
          // Non-component entities get the tag through their Tags object, and slotFlags is not
          // used.
          tags.set(tag);
        }

        log.finest(() -> String.format("addTag, added tag with id %s for %s on %s",
          tagId.getQName(), ((BOrd)entity.getOrdToEntity().orElse(BOrd.DEFAULT)).encodeToString(), Thread.currentThread().getName())
        );


        return true;
      }

      log.finest(() -> String.format("addTag hasTag found exiting tag with id %s for %s on %s",
        tagId.getQName(), ((BOrd)entity.getOrdToEntity().orElse(BOrd.DEFAULT)).encodeToString(), Thread.currentThread().getName()));


    } catch (Exception ex) {
      // Every failure is logged at INFO and swallowed. The stack trace is attached only when FINE
      // is loggable.
      log.log(Level.INFO, String.format("Error adding tag %s to entity %s: %s", tagId.toString(), entity, ex.getMessage()), (log.isLoggable(Level.FINE) ? ex : null));
    }

    // A false result means either that the tag was already there or that adding it threw.
    return false;
  }

  /**
   * Add a tag to the given entity with no slot flags
   *
   * @see #addTag(BIEntity, Id, BIDataValue, int)
   */
  public static boolean addTag(BIEntity entity, Id tagId, BIDataValue tagValue) {
    return addTag(entity, tagId, tagValue, 0);
  }

  /**
   * Get as an optional, the cloud id value from the given object. Optional will be
   * empty if the given object is not an entity or if there is no cloud id tag.
   */
  public static Optional<String> getCloudIdString(BIObject object) {
    if (object instanceof BIEntity) {
      Optional<BIDataValue> cloudId = getCloudId((BIEntity)object);
      if (cloudId.isPresent()) {
        try {
          // This returns the encoded form of the tag value, so a failed encode leaves the optional
          // empty.
          return Optional.of(cloudId.get().encodeToString());
        } catch (IOException ex) {
          log.log(Level.INFO, "Error getting cloud id value", (log.isLoggable(Level.FINE) ? ex : null));
        }
      }
    }
    return Optional.empty();
  }

    /**
   * Get as an optional, the model id value from the given object. Optional will be
   * empty if the given object is not an entity or if there is no model id tag.
   */
  public static Optional<String> getModelIdString(BIObject object) {
    if (object instanceof BIEntity) {
      Optional<BIDataValue> modelId = getModelId((BIEntity)object);
      if (modelId.isPresent()) {
        try {
          return Optional.of(modelId.get().encodeToString());
        } catch (IOException ex) {
          log.log(Level.INFO, "Error getting cloud id value", (log.isLoggable(Level.FINE) ? ex : null));
        }
      }
    }
    return Optional.empty();
  }


  /**
   * Returns the cloud id String tag value on the given entity. If the tag is missing, a new cloud id tag will
   * be added to that entity.
   * @param entity assumes this is not null.
   * @param cloudIdFunction a function to obtain a cloud id
   * @return a string representing the cloud id
   */
  public static String getOrAddCloudId(BIEntity entity, Function<BIEntity, String> cloudIdFunction) {
    Objects.requireNonNull(entity);

    if (hasCloudId(entity)) {
      log.finest(() -> String.format("getOrAddCloudId found existing cloud id for %s on %s",
        ((BOrd)entity.getOrdToEntity().orElse(BOrd.DEFAULT)).encodeToString(), Thread.currentThread().getName()));
      // This throws CloudIdException only if the tag exists but its value cannot be encoded to a
      // string.
      return CloudLinkTagUtil.getCloudIdString(entity).orElseThrow(makeCloudIdExceptionSupplier(entity));

    }
    log.finest(() -> String.format("getOrAddCloudId no existing cloud id found, adding one for %s on %s",
      ((BOrd)entity.getOrdToEntity().orElse(BOrd.DEFAULT)).encodeToString(), Thread.currentThread().getName()));

    // cloudIdFunction is called only when no cloud id tag exists yet.
    String id = cloudIdFunction.apply(entity);
    // This throws CloudIdException when addTag returns false, so the returned id is always stored
    // on the entity.
    addCloudId(entity, id);

    return id;
  }

  /**
   * Adds a cloud id to the given entity. In reality, it calls addTag with the given cloud id string to the given entity.
   * @param entity entity to which an cloud id string will be added.
   * @param cloudIdValue the string value of the cloud id to add to the entity.
   */
  public static void addCloudId(BIEntity entity, String cloudIdValue) {
    // 24577 is 0x6001, which already contains the 0x4000 bit, so the OR in addTag leaves it
    // unchanged.
    if (!addTag(entity, CloudLinkConstants.CLOUD_ID, BString.make(cloudIdValue),
      24577)) {
      log.finest(() -> String.format("addCloudId, addTag returns false for %s on %s",
        ((BOrd)entity.getOrdToEntity().orElse(BOrd.DEFAULT)).encodeToString(), Thread.currentThread().getName()));
      throw makeCloudIdExceptionSupplier(entity).get();
    }
    log.finest(() -> String.format("addCloudId, addTag returns true for %s on %s",
      ((BOrd)entity.getOrdToEntity().orElse(BOrd.DEFAULT)).encodeToString(), Thread.currentThread().getName()));
  }

  /**
   * Returns the model id value, which is a String tag value on the given entity. If the tag is missing, a new model id tag will
   * be added to that entity.
   * @param entity assumes this is not null.
   * @param modelIdFunction a function to obtain a model id
   * @return a string representing the model id
   */
  public static String getOrAddModelId(BIEntity entity, Function<BIEntity, String> modelIdFunction) {
    Objects.requireNonNull(entity);

    if (hasModelId(entity)) {
      return CloudLinkTagUtil.getModelIdString(entity).orElseThrow(makeCloudIdExceptionSupplier(entity));
    }

    // modelIdFunction is called only when no model id tag exists yet.
    String id = modelIdFunction.apply(entity);
    if (!addTag(entity, ModelConstants.MODEL_ID, BString.make(id),
    24577)) {
      throw makeCloudIdExceptionSupplier(entity).get();
    }
    return id;
  }

  /**
   * The assumption here is that this should be used when the cloud id MUST be defined on the given entity.
   * @param entity the entity the exception message refers to
   * @return a supplier that supplies for the Optional.orElseThrow(). The message will include (if the entity has an
   * ord) that the "nc:cloudId tag was not found on entity: {entityOrd}
   */
  public static Supplier<CloudIdException> makeCloudIdExceptionSupplier(BIEntity entity) {
    // The ord is read when the supplier is invoked, not when it is created.
    return () -> {
      Optional<BOrd> ordOpt = entity.getOrdToEntity();
      String msg = "nc:cloudId tag was not found";
      if (ordOpt.isPresent()) {
        msg += " on entity: " + ordOpt.get().encodeToString();
      }
      return new CloudIdException(msg);
    };
  }

  private static TagDictionary importTagDictionaries(BComponent dictFolder, String namespace) throws Exception {
    //get handle to Tag Dictionary Service
    BTagDictionaryService tagDictionaryService = (BTagDictionaryService)Sys.getService(BTagDictionaryService.TYPE);
    TagDictionary dictionary = null;

    var dicts = CompUtil.getDescendants(dictFolder, BTagDictionary.class);
    // Only the first dictionary with a matching namespace is copied into the service, and later
    // matches are ignored.
    for (BTagDictionary candidate : dicts) {
      if (candidate.getNamespace().equals(namespace)) {
        Mark mark = new Mark(candidate, candidate.getName());
        mark.copyTo(tagDictionaryService, null);
        dictionary = tagDictionaryService.getTagDictionary(namespace).get();
        break;
      }
    }

    // This is null when no descendant matches. The result is looked up from the service, as the
    // non-bog path does.
    return dictionary;
  }


  /**
   * A predicate to test if the entity should be excluded from a model.
   */
  public final static Predicate<Entity> entityExcludedFromModel = e -> e.tags().contains(CloudLinkConstants.EXCLUDED);

  /**
   * This is the exact negation, so every entity is either included or excluded.
   */
  public final static Predicate<Entity> entityIncludedInModel =  entityExcludedFromModel.negate();

  /**
   * Relations does not actually have tags. The relationships just references entities. However, the predicate is
   * meant to be used in include and exclude filter to filter out relations to/from an entity. Thus, to test a
   * to be included/excluded from relationships, we test the excluded/included test on the entity of the relation.
   */
  public final static Predicate<Relation> relationExcludedFromModel =  r -> {
    // A relation is judged solely by the excluded tag on its endpoint entity.
    Entity entity = r.getEndpoint();
    return entityExcludedFromModel.test(entity);
  };

  /**
   * This is the exact negation of relationExcludedFromModel.
   */
  public final static Predicate<Relation> relationIncludedInModel =  relationExcludedFromModel.negate();
}
