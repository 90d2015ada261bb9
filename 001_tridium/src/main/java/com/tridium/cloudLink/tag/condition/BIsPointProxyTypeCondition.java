package com.tridium.cloudLink.tag.condition;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;
import javax.baja.tag.Entity;
import javax.baja.tagdictionary.BTagRuleCondition;
import javax.baja.util.BTypeSpec;

/**
 * BIsPointProxyTypeCondition
 */
@NiagaraType
@NiagaraProperty(
  name = "proxyExtType",
  type = "BTypeSpec",
  defaultValue = "BTypeSpec.NULL",
  facets = {
    @Facet(name = "\"showAbstract\"", value = "BBoolean.TRUE"),
    @Facet(name = "\"showInterface\"", value = "BBoolean.TRUE")
  }
)
public class BIsPointProxyTypeCondition extends BTagRuleCondition
{
  public BTypeSpec getProxyExtType() { return (BTypeSpec)get(proxyExtType); }
  public void setProxyExtType(BTypeSpec v) { set(proxyExtType, v, null); }
/*-begin-*/
  /** @generated  */
  public static final Property proxyExtType = newProperty(0, BTypeSpec.NULL,
                                                          BFacets.make(
                                                            BFacets.make("showAbstract", BBoolean.TRUE),
                                                            BFacets.make("showInterface", BBoolean.TRUE)));
  /*-end-*/

  /*-class:BIsPointProxyTypeCondition:begin-*/
  @Override
  public Type getType() { return TYPE; }
  /** @generated */
  public static final Type TYPE = Sys.loadType(BIsPointProxyTypeCondition.class);
  /*-end-*/
  
  @Override
  public void changed(Property property, Context cx)
  {
    super.changed(property, cx);
    if (property == proxyExtType)
    {
      isResolved = false;
      proxyType = null;
    }
    
  }

  /*
   * Resolves the user defined type spec only once until it changes.
   * Using getResolvedType so we can get a match on subclasses if the base class is the one we are searching for
   */
  private Type referenceType()
  {
    if (!isResolved && proxyType == null)
    {
      isResolved = true;
      try
      {
        proxyType = getProxyExtType().getResolvedType();
      }
      catch(ModuleException | TypeException e)
      {
        // check for whether we can resolve the type in the first place
        log.log(Level.FINE, "unable to resolve proxy type", e);
      }
    }
    return proxyType;
  }
  
  @Override
  public boolean test(Entity entity)
  {
    // first make sure we actually have a valid type-spec
    boolean isValidProxyExt = !getProxyExtType().isNull();
    // also get the resolved type in case this is a subclass of the proxy-ext the user defined
    Type resolvedType = referenceType();
    return isValidProxyExt && resolvedType != null  && entity instanceof BControlPoint ?
      ((BControlPoint)entity).getProxyExt().getType().is(resolvedType) : false;
  }
  
  public boolean testIdealMatch(Type type)
  {
    // first make sure we actually have a valid type-spec
    boolean isValidProxyExt = !getProxyExtType().isNull();
    return isValidProxyExt && type.equals(BControlPoint.TYPE);
  }

  private Type proxyType;
  private boolean isResolved;
  static final Logger log = Logger.getLogger("cloudLink.tag");
}
