package com.tridium.clUtils;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;
import javax.baja.util.BIRestrictedComponent;

/**
 * Service with actions to discover a model into a model file and to create proxies.
 * This base implementation supports neither action.
 */
@NiagaraType
@NiagaraProperties({
  // Default is "file:^" followed by MODEL_FILE_NAME, i.e. "file:^modelInfo.zip", which passes
  // validateSet.
  @NiagaraProperty(
    name = "modelFile",
    type = "BOrd",
    facets = {
      @Facet(name="BFacets.TARGET_TYPE", value= "BString.make(\"baja:File\")")
    },
    defaultValue = "BOrd.make(\"file:^\"+BModelDiscoveryService.MODEL_FILE_NAME)"
  ),
  @NiagaraProperty(
    name = "creationFile",
    type = "BOrd",
    facets = {
      @Facet(name="BFacets.TARGET_TYPE", value= "BString.make(\"baja:File\")")
    },
    defaultValue = "BOrd.make(\"file:^\")"
  )
})
@NiagaraActions({
  // Both actions return a BOrd. The base implementations throw instead of returning one.
  @NiagaraAction(
    name = "discoverModel",
    returnType = "BOrd"
  ),
  @NiagaraAction(
    name = "createProxies",
    returnType = "BOrd"
  )
})
@NiagaraTopic(
  name = "modelDiscoveryComplete",
  eventType = "BValue"
)
public class BModelDiscoveryService
  extends BAbstractService
  implements BIRestrictedComponent, IPropertyValidator
{
  // Appended to "file:^" to form the modelFile default.
  public static final String MODEL_FILE_NAME = "modelInfo.zip";

////////////////////////////////////////////////////////////////
// Property "modelFile"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>modelFile</code> property.
   * @see #getModelFile
   * @see #setModelFile
   */
  public static final Property modelFile = newProperty(0, BOrd.make("file:^"+BModelDiscoveryService.MODEL_FILE_NAME), BFacets.make("targetType",BString.make("baja:File")));

  /**
   * Get the <code>modelFile</code> property.
   * @see #modelFile
   */
  public BOrd getModelFile() { return (BOrd)get(modelFile); }

  /**
   * Set the <code>modelFile</code> property.
   * @see #modelFile
   */
  public void setModelFile(BOrd v) { set(modelFile,v,null); }

////////////////////////////////////////////////////////////////
// Property "creationFile"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>creationFile</code> property.
   * @see #getCreationFile
   * @see #setCreationFile
   */
  public static final Property creationFile = newProperty(0, BOrd.make("file:^"), BFacets.make("targetType",BString.make("baja:File")));

  /**
   * Get the <code>creationFile</code> property.
   * @see #creationFile
   */
  public BOrd getCreationFile() { return (BOrd)get(creationFile); }

  /**
   * Set the <code>creationFile</code> property.
   * @see #creationFile
   */
  public void setCreationFile(BOrd v) { set(creationFile,v,null); }

////////////////////////////////////////////////////////////////
// Action "discoverModel"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>discoverModel</code> action.
   * @see #discoverModel()
   */
  public static final Action discoverModel = newAction(0,null);

  /**
   * Invoke the <code>discoverModel</code> action.
   * @see #discoverModel
   */
  public BOrd discoverModel() { return (BOrd)invoke(discoverModel,null,null); }

////////////////////////////////////////////////////////////////
// Action "createProxies"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>createProxies</code> action.
   * @see #createProxies()
   */
  public static final Action createProxies = newAction(0,null);

  /**
   * Invoke the <code>createProxies</code> action.
   * @see #createProxies
   */
  public BOrd createProxies() { return (BOrd)invoke(createProxies,null,null); }

////////////////////////////////////////////////////////////////
// Topic "modelDiscoveryComplete"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>modelDiscoveryComplete</code> topic.
   * @see #fireModelDiscoveryComplete
   */
  public static final Topic modelDiscoveryComplete = newTopic(0,null);

  /**
   * Fire an event for the <code>modelDiscoveryComplete</code> topic.
   * @see #modelDiscoveryComplete
   */
  public void fireModelDiscoveryComplete(BValue event) { fire(modelDiscoveryComplete, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModelDiscoveryService.class);

  public BModelDiscoveryService()
  {
  }
  // The service registers only under its own type, so subclasses are also found as this type.
  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }
  public BOrd doDiscoverModel(Context cx)
  {
    // Subclasses override this; invoking the base action fails with this exception.
    throw new UnsupportedOperationException("Model discovery is not supported.");
  }
  public BOrd doCreateProxies(Context cx)
  {
    throw new UnsupportedOperationException("Create proxies is not supported.");
  }
  @Override
  public IPropertyValidator getPropertyValidator(Property[] props, Context cx)
  {
    // Returning this routes every property change, for any set of properties, through validateSet.
    return this;
  }
  @Override
  public IPropertyValidator getPropertyValidator(Property prop, Context cx)
  {
    // Same as above for a single property.
    return this;
  }
  @Override
  public void validateSet(Validatable v, Context cx)
  {
    // Every set is checked against the proposed modelFile, even when another property such as
    // creationFile is being changed.
    BOrd checkValue = (BOrd)v.getProposedValue(modelFile);
    // Only the prefix is checked: "file:^modelInfo.zip" passes, while an ord without that prefix
    // is rejected.
    if (!checkValue.toString().startsWith("file:^"))
    {
      // The message text comes from the clUtils lexicon under the given key.
      throw new LocalizableRuntimeException("clUtils", "invalidModelFileLocation");
    }
  }
}
