package com.tridium.cloudLink.model;

import com.tridium.cloudLink.channel.BModelChannel;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Folder holding the model export policies of a model channel.
 */
@NiagaraType

public class BModelExportPolicyContainer
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the runtime type for this object.
   */
  @Override
  public Type getType() { return TYPE; }
  
  /**
   * Generated Niagara type for this class.
   */
  public static final Type TYPE = Sys.loadType(BModelExportPolicyContainer.class);
  
////////////////////////////////////////////////////////////////
// BIRestrictedComponent
////////////////////////////////////////////////////////////////

  public final boolean isParentLegal(BComponent parent) { return parent instanceof BModelChannel; }

  /**
   * @return the parent model channel.
   */
  public final BModelChannel getChannel()
  {
    // Null when unparented. Once mounted, isParentLegal restricts the parent to a BModelChannel,
    // so the cast holds. isChildLegal accepts only export policies as children.
    return (BModelChannel)getParent();
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  @Override
  public boolean isChildLegal(BComponent child) { return child instanceof BModelExportPolicy; }

}
