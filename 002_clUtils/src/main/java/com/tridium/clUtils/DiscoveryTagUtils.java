package com.tridium.clUtils;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;

/**
 * Functionality:
 * Utility methods for tag(s) processing logic.
 *
 */
@SuppressWarnings("unused")
public final class DiscoveryTagUtils
{
  /**
   * Private Constructor that can't be invoked.
   */
  private DiscoveryTagUtils()
  {
  }

  /**
   * Retrieves a tag of an entity.
   *
   * @param entity  BIEntity to look the tag in.
   * @param tagId The identifier for the desired tag.
   * @return retrieved tags value in an Optional.
   *          If entity is null or the tag doesn't exist on it, empty is returned.
   */
  public static Optional<BIDataValue> getTag(BIEntity entity, Id tagId)
  {
    //Quick escape
    if (entity == null) return Optional.empty();

    // Entities whose tags() is null are handled like entities without the tag.
    Tags tags = entity.tags();
    // contains is checked before get, so a missing tag always gives an empty Optional.
    if ((tags != null) && tags.contains(tagId)) return tags.get(tagId);

    return Optional.empty();
  }

  /**
   * Checks to see if a tag exists on an entity.
   *
   * @param entity  BIEntity to look the tag in.
   * @param tagId The identifier for the desired tag.
   * @return true if tag is present on entity.
   */
  public static boolean hasTag(BIEntity entity, Id tagId)
  {
    // Inherits getTag's handling of a null entity, returning false.
    return getTag(entity, tagId).isPresent();
  }

  /**
   * Makes a supplier of the exception used when the nc:cloudId tag of an entity cannot be found or added.
   *
   * @param entity the entity named in the exception message
   * @return Supplier for a cloudId exception.
   */
  protected static Supplier<CloudIdException> makeCloudIdExceptionSupplier(BIEntity entity)
  {
    return () ->
    {
      // The ord is looked up only when the supplier runs, not when it is created.
      Optional<BOrd> entityOrd = entity.getOrdToEntity();
      String msg = "nc:cloudId tag was not found";
      if (entityOrd.isPresent())
      {
        msg += " on entity: " + entityOrd.get().encodeToString();
      }
      return new CloudIdException(msg);
    };
  }

  /**
   * Gets the nc:cloudId tag value of an entity.
   *
   * @param entity  BIEntity to look the tag in.
   * @return  The nc:cloudId value, empty if not present.
   */
  public static Optional<BIDataValue> getCloudId(BIEntity entity)
  {
    // A null entity gives empty rather than throwing.
    return getTag(entity, ModelDiscoveryConstants.ID_CLOUD_ID);
  }

  ////////////////////////////////////////////////////////////////
  // CloudId specific methods
  ////////////////////////////////////////////////////////////////

  public static boolean hasCloudId(BIEntity entity)
  {
    return getCloudId(entity).isPresent();
  }

  /**
   * Adds a tag to an entity unless the entity already has it.
   *
   * @param entity   BIEntity to check for the tag and add tag into.
   * @param tagId  The identifier for the desired tag.
   * @param tagValue  The value to set the tag value to.
   * @return  If the tag was added successfully.
   */
  public static boolean addTag(BIEntity entity, Id tagId, BIDataValue tagValue)
  {
    //Quick escape
    if (entity == null) return false;

    // Any exception from the lookup or from setting the tag is logged and reported as false.
    try
    {
      //If tag already present  return
      if (hasTag(entity, tagId)) return false;

      Tags tags = entity.tags();
      // Runs only when the tag was absent, so an existing value is never overwritten.
      tags.set(new Tag(tagId, tagValue));

    }
    catch (Exception ex)
    {
      // The stack trace is attached only when FINE logging is enabled.
      log.log(Level.INFO, String.format("Error adding tag %s to entity %s: %s", tagId.toString(), entity, ex.getMessage()), log.isLoggable(Level.FINE) ? ex : null);
      return false;
    }

    return true;
  }

  /**
   * Gets the nc:cloudId of an object as a string, if the object is an entity that has one.
   *
   * @param object  object to look the nc:cloudId in
   * @return Empty if no nc:cloudId is found.
   */
  public static Optional<String> getCloudIdString(BIObject object)
  {
    // Non-entities and null always give empty.
    if (object instanceof BIEntity)
    {
      Optional<BIDataValue> cloudId = getCloudId((BIEntity)object);
      if (cloudId.isPresent())
      {
        try
        {
          // An encoding failure is logged and falls through to empty.
          return Optional.of(cloudId.get().encodeToString());
        }
        catch (IOException ex)
        {
          log.log(Level.INFO, "Error getting cloud id value", log.isLoggable(Level.FINE) ? ex : null);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Returns the nc:cloudId of the entity. If the nc:cloudId doesn't exist on the entity then this
   * generates a UUID and sets that value as the nc:cloudId for the entity.
   *
   * @param entity  BIEntity to check for the nc:cloudId.
   * @return The existing nc:cloudId or the new nc:cloudId.
   * @throws CloudIdException if the nc:cloudId cannot be read or added.
   */
  public static String getOrAddCloudId(BIEntity entity)
  {
    // A null entity throws here instead of returning a value.
    Objects.requireNonNull(entity);

    // An existing id is always returned unchanged, so ids stay stable across discoveries.
    if (hasCloudId(entity))
    {
      // If the tag exists but cannot be encoded, a CloudIdException is thrown.
      return getCloudIdString(entity).orElseThrow(() -> makeCloudIdExceptionSupplier(entity).get());
    }

    // create a new tag with a random id
    String uuid = UUID.randomUUID().toString();
    // false also covers a tag that already exists, so an id added between the check above and this
    // call ends in CloudIdException.
    if (addTag(entity, ModelDiscoveryConstants.ID_CLOUD_ID, BString.make(uuid)))
    {
      // adjust the slot flags of the property that backs the cloudId tag
      if (entity instanceof javax.baja.sys.BComplex)
      {
        // The tag is backed by a property whose name is the escaped tag id.
        BComplex entityComplex = ((javax.baja.sys.BComplex)entity).asComplex();
        Property cloudIdProp = entityComplex.getProperty(ModelDiscoveryConstants.ESCAPED_CLOUD_ID_TAG);
        // Flags are changed only if that property is found; otherwise the tag is kept with its
        // default flags.
        if (cloudIdProp != null)
          entityComplex.setFlags(cloudIdProp, 24577);
      }
    }
    else
    {
      throw makeCloudIdExceptionSupplier(entity).get();
    }
    // The returned value is the same string stored in the tag.
    return uuid;
  }
  /**
   * Matches values that are entities carrying the excluded tag.
   */
  public static final Predicate<BValue> filterByExcludedTag = value -> {
    // Non-entity values are never matched, so they are kept by this filter.
    if (value instanceof Entity)
    { // only the presence of the excluded tag is checked
      // no value is expected
      final Tags tags = ((Entity)value).tags();
      // Only the presence of the tag counts, whatever its value.
      return tags.contains(ModelDiscoveryConstants.EXCLUDED_TAG_ID);
    }
    return false;
  };

  private static final Logger log = Logger.getLogger("cloudLink.modelDiscovery");
}
