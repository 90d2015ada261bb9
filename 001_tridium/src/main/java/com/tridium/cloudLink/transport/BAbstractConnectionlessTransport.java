/*
 * Declares an abstract transport base that adds no connection handling and only registers its own
 * Niagara type.
 */
package com.tridium.cloudLink.transport;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractConnectionlessTransport
 */
@NiagaraType
public abstract class BAbstractConnectionlessTransport
  extends BAbstractTransport
{
  /*-begin-*/
////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Loaded from this class so that getType reports this type.
   */
  public static final Type TYPE = Sys.loadType(BAbstractConnectionlessTransport.class);

  /*-end-*/

}
